package app.platform;

import java.lang.reflect.Method;

/** Asks the runtime to let this app reach non-SDK members. */
public final class HiddenApiExemptions {
    public static void exemptAll() {
        try {
            Class<?> vmRuntime = Class.forName("dalvik.system.VMRuntime");
            Object runtime = vmRuntime.getDeclaredMethod("getRuntime").invoke(null);
            Method exempt = vmRuntime.getDeclaredMethod("setHiddenApiExemptions", String[].class);
            // "L" is the prefix of every class descriptor, so it covers all members.
            exempt.invoke(runtime, (Object) new String[]{"L"});
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Newer runtimes refuse the call; nothing here depends on it.
        }
    }
}
