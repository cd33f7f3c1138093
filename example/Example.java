// The start: does the app runtime's part for the module, under Robolectric (Android's host here), and
// no more. It makes the module, sets its instance on the application context and runs a file of JS
// calls, one a line: methodName [JSON array of the JS arguments]; blank lines and # lines are skipped.
// Each JSCallback prints "methodName callbackIndex payload"; after each call the main Looper runs
// until idle, as the runtime's event loop would. Not part of the test run:
//   mvn -q test -Dtest=Example -Dcalls=example/calls.txt
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import uni.dcloud.io.uniplugin_jpushim.JPushIMWXModule_bak1;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        JPushIMWXModule_bak1 module = new JPushIMWXModule_bak1();
        module.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] call = line.split(" ", 2);
            Method method = jsMethod(call[0]);
            if (method == null) {
                System.out.println(call[0] + ": no such JS method");
                continue;
            }
            JSONArray arguments = call.length > 1 ? JSON.parseArray(call[1]) : new JSONArray();
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int argument = 0;
            int callback = 0;
            for (int i = 0; i < types.length; i++) {
                values[i] = types[i] == JSCallback.class ? printer(call[0], ++callback) : arguments.get(argument++);
            }
            method.invoke(module, values);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Method jsMethod(String name) {
        for (Method method : JPushIMWXModule_bak1.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) {
                return method;
            }
        }
        return null;
    }

    private static JSCallback printer(String methodName, int index) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(methodName + " " + index + " " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }
}
