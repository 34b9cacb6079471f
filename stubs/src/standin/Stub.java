// Stand-in for IntelliJ IDEA 6 (not the real IDE): part of the plain host that loads the plug-in here.
package standin;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.ExceptionMethod;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * The stand-in's classes implement only the openapi members that are called; this makes a concrete
 * class of such an abstract class, whose other abstract members throw UnsupportedOperationException.
 */
public final class Stub {
    private static final Map<Class<?>, Class<?>> CONCRETE = new ConcurrentHashMap<>();

    public static <T> T create(Class<T> type, Object... args) {
        Class<?> concrete = CONCRETE.computeIfAbsent(type, Stub::subclass);
        for (Constructor<?> constructor : concrete.getDeclaredConstructors()) {
            if (constructor.getParameterCount() == args.length) {
                try {
                    constructor.setAccessible(true);
                    return type.cast(constructor.newInstance(args));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no constructor of " + type + " takes " + args.length + " arguments");
    }

    private static Class<?> subclass(Class<?> type) {
        try {
            return new ByteBuddy().subclass(type)
                    .method(ElementMatchers.isAbstract())
                    .intercept(ExceptionMethod.throwing(UnsupportedOperationException.class, "not in the stand-in IDE"))
                    .make()
                    .load(type.getClassLoader(), ClassLoadingStrategy.UsingLookup.of(MethodHandles.privateLookupIn(type, MethodHandles.lookup())))
                    .getLoaded();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
