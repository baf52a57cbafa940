package resto.utils.reflect;

import org.jetbrains.annotations.NotNull;

/**
 * Stack inspection helpers.
 */
public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /** "ClassName.methodName" of the method that calls this one, e.g. for messages naming it. */
    @NotNull
    public static String getCallerClassAndMethodName() {
        // skip(1) drops this method's own frame, so the first remaining frame is its caller. Gives
        // "unknown" when there is none.
        return StackWalker.getInstance()
                .walk(frames -> frames.skip(1).findFirst())
                .map(frame -> frame.getClassName() + "." + frame.getMethodName())
                .orElse("unknown");
    }
}
