// Stand-in for React Native's JavaScript side and its JNI bridge, which can't run on a JVM:
// the bridge's arrays and maps become React Native's own JavaOnlyArray/JavaOnlyMap, and a
// promise records what JavaScript would receive. Shared by the example and the tests.
package tn.adbox.mobile.stubs

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.mockito.MockedStatic
import org.mockito.Mockito

/** Answers Arguments.createArray/createMap on this thread until closed. */
fun javaOnlyArguments(): MockedStatic<Arguments> =
    Mockito.mockStatic(Arguments::class.java).apply {
        `when`<Any> { Arguments.createArray() }.thenAnswer { JavaOnlyArray() }
        `when`<Any> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
    }

/** The React context that the host gives its packages, resumed on [activity] when there is one. */
fun reactContext(app: Context, activity: Activity?): BridgeReactContext =
    BridgeReactContext(app).apply { if (activity != null) onHostResume(activity) }

/** What JavaScript's promise receives: a value, or a code and a message. */
class JsPromise : Promise {
    private val settled = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    fun await(): JsPromise {
        check(settled.await(10, TimeUnit.SECONDS)) { "promise never settled" }
        return this
    }

    override fun toString() = if (code == null) "resolved: $value" else "rejected: $code $message"

    override fun resolve(value: Any?) {
        this.value = value
        settled.countDown()
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        this.code = code ?: "EUNSPECIFIED"
        this.message = message ?: throwable?.message
        settled.countDown()
    }

    override fun reject(code: String, message: String?) = reject(code, message, null, null)
    override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
    override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    override fun reject(message: String) = reject(null, message, null, null)
}
