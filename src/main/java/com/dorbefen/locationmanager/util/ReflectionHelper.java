package com.dorbefen.locationmanager.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Centralized reflection helper utility class.
 * Provides cached access to fields and constructors to minimize reflection overhead.
 *
 * Features:
 * - Thread-safe caches backed by ConcurrentHashMap
 * - Cached field accessors and constructors
 * - Chain field accessor pattern for nested field access
 * - Type-checked getters and setters
 */
public class ReflectionHelper {

    // ================================================================================
    // CONCURRENT CACHES
    // ================================================================================

    /**
     * Lock objects by key.
     */
    public static final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

    /**
     * Cached fields by class and field name.
     */
    public static final ConcurrentHashMap<String, Field> fieldCache = new ConcurrentHashMap<>();

    /**
     * Cached constructors by class and parameter types.
     */
    public static final ConcurrentHashMap<String, Constructor<?>> constructorCache = new ConcurrentHashMap<>();

    /**
     * Cached field accessors.
     */
    public static final ConcurrentHashMap<String, FieldAccessor> accessorCache = new ConcurrentHashMap<>();

    // ================================================================================
    // PUBLIC API - FIELD ACCESS
    // ================================================================================

    /**
     * Gets the value of a field from an object.
     *
     * @param target The object to get the field value from.
     * @param fieldName The name of the field to get.
     * @return The value of the field.
     */
    public static Object getFieldValue(Object target, String fieldName) {
        // The cache key uses the runtime class of target, so a subclass instance gets its own
        // cache entry even when the field is declared in a superclass. A null target throws
        // NullPointerException here.
        FieldAccessor accessor = createFieldAccessor(target.getClass(), fieldName);
        return accessor.get(target);
    }

    /**
     * Gets the value of a field from an object with type checking.
     *
     * @param target The object to get the field value from.
     * @param fieldName The name of the field to get.
     * @param type The expected type of the field value.
     * @param <T> The type parameter.
     * @return The value of the field cast to the specified type, or null if the value is null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getFieldValue(Object target, String fieldName, Class<T> type) {
        Object value = getFieldValue(target, fieldName);
        // A null value is returned for any requested type. It is handled before the check because
        // isInstance(null) is always false.
        if (value == null) return null;

        // Field.get boxes primitive values, so a primitive field needs the wrapper class here. For
        // example, an int field needs Integer.class, because int.class never matches.
        if (!type.isInstance(value)) {
            throw new ClassCastException("Field " + fieldName + " value is not of type " + type.getName());
        }
        return (T) value;
    }

    /**
     * Sets the value of a field on an object.
     *
     * @param target The object to set the field value on.
     * @param fieldName The name of the field to set.
     * @param value The value to set the field to.
     */
    public static void setFieldValue(Object target, String fieldName, Object value) {
        FieldAccessor accessor = createFieldAccessor(target.getClass(), fieldName);
        accessor.set(target, value);
    }

    // ================================================================================
    // PUBLIC API - FIELD ACCESSOR CREATION
    // ================================================================================

    /**
     * Creates a cached field accessor for the named field, searching the class hierarchy.
     *
     * @param targetClass The class containing the field.
     * @param fieldName The name of the field.
     * @return A field accessor for this field.
     */
    public static FieldAccessor createFieldAccessor(Class<?> targetClass, String fieldName) {
        // The key is the requested class name plus the field name, such as "a.b.Foo.bar". It is
        // not keyed by the declaring class, so Foo and its subclass keep separate entries for the
        // same inherited Field.
        String cacheKey = targetClass.getName() + "." + fieldName;
        // If the factory throws, computeIfAbsent records no mapping. A missing field is therefore
        // looked up again on every call and throws each time.
        return getOrCompute(accessorCache, cacheKey, key -> {
            try {
                return new ReflectiveFieldAccessor(findField(targetClass, fieldName));
            } catch (NoSuchFieldException e) {
                throw new RuntimeException("Field not found: " + fieldName + " in " + targetClass.getName(), e);
            }
        });
    }

    /**
     * Creates a cached field accessor for a specific field.
     *
     * @param field The field to create an accessor for.
     * @return A field accessor for this field.
     */
    public static FieldAccessor createFieldAccessor(Field field) {
        // This shares accessorCache with the name-based overload. When the name-based lookup was
        // made on the declaring class, both overloads produce the same key and return the same
        // accessor.
        String cacheKey = field.getDeclaringClass().getName() + "." + field.getName();
        return getOrCompute(accessorCache, cacheKey, key -> new ReflectiveFieldAccessor(field));
    }

    /**
     * Creates a chained accessor for nested field access.
     *
     * @param firstField The first field in the chain to access.
     * @param secondField The second field in the chain to access from the result of the first.
     * @return A chained accessor that reads the second field of the value held in the first field.
     */
    public static ChainedAccessor createChainedAccessor(FieldAccessor firstField, FieldAccessor secondField) {
        return new FieldChain(firstField, secondField);
    }

    /**
     * Creates a chained accessor from a chained accessor and a field accessor.
     *
     * @param firstChained The chained accessor applied first.
     * @param nextField A field accessor that will be applied to the result of the chained accessor.
     * @return A new chained accessor that first applies the chained accessor, then the field accessor.
     */
    public static ChainedAccessor createChainedAccessor(ChainedAccessor firstChained, FieldAccessor nextField) {
        // A null intermediate value ends the chain with null, and nextField is not called. A chain
        // started from nullChainedAccessor() therefore always yields null.
        return target -> {
            Object firstValue = firstChained.invoke(target);
            if (firstValue == null) return null;
            return nextField.get(firstValue);
        };
    }

    /**
     * Converts a FieldAccessor into a ChainedAccessor for use in chaining operations.
     *
     * @param firstField The field accessor to convert to a chained accessor.
     * @return A ChainedAccessor that applies the field accessor and returns its result.
     */
    public static ChainedAccessor lift(FieldAccessor firstField) {
        // This wraps a single accessor so it can start a chain for the ChainedAccessor overload of
        // createChainedAccessor.
        return target -> firstField.get(target);
    }

    /**
     * Creates a ChainedAccessor that always returns null.
     *
     * @return A ChainedAccessor that always returns null.
     */
    public static ChainedAccessor nullChainedAccessor() {
        return target -> null;
    }

    // ================================================================================
    // PUBLIC API - CONSTRUCTOR ACCESS
    // ================================================================================

    /**
     * Creates a constructor invoker for the constructor with the given parameter types.
     * The constructor lookup is cached.
     *
     * @param targetClass The class to create constructor invoker for.
     * @param paramTypes The parameter types of the constructor.
     * @return A constructor invoker for this constructor.
     */
    public static ConstructorInvoker createConstructorInvoker(Class<?> targetClass, Class<?>... paramTypes) {
        // Arrays.toString uses Class.toString. For (String, int) on Foo the key is "a.b.Foo.[class
        // java.lang.String, int]". With no parameters the key ends in ".[]".
        String cacheKey = targetClass.getName() + "." + Arrays.toString(paramTypes);
        Constructor<?> constructor = getOrCompute(constructorCache, cacheKey, key -> {
            try {
                // Only constructors declared on targetClass itself are found, including non-public
                // ones. Superclass constructors are never considered.
                return targetClass.getDeclaredConstructor(paramTypes);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("Constructor not found in " + targetClass.getName(), e);
            }
        });
        // The Constructor is cached, but a new invoker, and a new setAccessible call, is made on
        // every call.
        return createConstructorInvoker(constructor);
    }

    /**
     * Creates a constructor invoker for a specific constructor.
     *
     * @param constructor The constructor to create an invoker for.
     * @return A constructor invoker for this constructor.
     */
    public static ConstructorInvoker createConstructorInvoker(Constructor<?> constructor) {
        return new NewInstanceInvoker(constructor);
    }

    // ================================================================================
    // PUBLIC API - THREAD SAFETY
    // ================================================================================

    /**
     * Gets or creates a lock object for the given key.
     */
    public static Object getOrCreateLock(String key) {
        // All callers passing the same key get the same monitor object. Entries are never removed,
        // so every distinct key stays in the map.
        return locks.computeIfAbsent(key, k -> new Object());
    }

    // ================================================================================
    // HELPER CLASSES
    // ================================================================================

    /**
     * Functional interface for field accessors.
     */
    @FunctionalInterface
    public interface FieldAccessor {
        Object get(Object target);

        /**
         * Lambda accessors are read-only. Only ReflectiveFieldAccessor overrides set.
         */
        default void set(Object target, Object value) {
            throw new UnsupportedOperationException("set not supported");
        }
    }

    /**
     * Functional interface for chained field accessors.
     */
    @FunctionalInterface
    public interface ChainedAccessor {
        Object invoke(Object target);
    }

    /**
     * Functional interface for constant value providers.
     */
    @FunctionalInterface
    public interface ConstantProvider {
        Object invoke(Object... args);
    }

    /**
     * Functional interface for constructor invokers.
     */
    @FunctionalInterface
    public interface ConstructorInvoker {
        Object invoke(Object... args);
    }

    /**
     * Creates a constant provider that always returns the same value.
     */
    public static ConstantProvider createConstantProvider(Class<?> targetClass, Object constantValue) {
        // The provider returns constantValue for any arguments, including none.
        return new ConstantValueProvider(constantValue);
    }

    public static class ReflectiveFieldAccessor implements FieldAccessor {
        public final Field field;

        public ReflectiveFieldAccessor(Field field) {
            this.field = field;
            // This is done once per accessor. Cached accessors reuse it, which allows private
            // fields to be read and written.
            field.setAccessible(true);
        }

        @Override
        public Object get(Object target) {
            try {
                // For a static field, target is ignored. For an instance field, a null or
                // wrong-typed target throws NullPointerException or IllegalArgumentException, and
                // these are not wrapped.
                return field.get(target);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Field get failed: " + field.getName(), e);
            }
        }

        @Override
        public void set(Object target, Object value) {
            try {
                // A wrong-typed value, or a null value for a primitive field, throws
                // IllegalArgumentException unwrapped. Only IllegalAccessException is wrapped.
                field.set(target, value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Field set failed: " + field.getName(), e);
            }
        }
    }

    public static class FieldChain implements ChainedAccessor {
        public final FieldAccessor firstField;
        public final FieldAccessor secondField;

        public FieldChain(FieldAccessor firstField, FieldAccessor secondField) {
            this.firstField = firstField;
            this.secondField = secondField;
        }

        @Override
        public Object invoke(Object target) {
            Object firstValue = firstField.get(target);
            if (firstValue == null) return null;
            return secondField.get(firstValue);
        }
    }

    /**
     * A constructor invoker that creates a new instance every time invoke is called.
     */
    public static class NewInstanceInvoker implements ConstructorInvoker {
        public final Constructor<?> constructor;

        public NewInstanceInvoker(Constructor<?> constructor) {
            this.constructor = constructor;
            // This lets private and package-private constructors be invoked.
            this.constructor.setAccessible(true);
        }

        @Override
        public Object invoke(Object... args) {
            try {
                // Exceptions thrown inside the constructor arrive as InvocationTargetException,
                // and that is wrapped again below. The original error is the cause of the cause.
                return constructor.newInstance(args);
            } catch (Exception e) {
                throw new RuntimeException("Constructor invocation failed: " + constructor + " with " + (args == null ? 0 : args.length) + " args", e);
            }
        }
    }

    /**
     * A constant value provider that always returns the same value.
     */
    public static class ConstantValueProvider implements ConstantProvider {
        public final Object value;
        public ConstantValueProvider(Object value) {
            this.value = value;
        }
        @Override
        public Object invoke(Object... args) {
            return value;
        }
    }

    public static class Replacements {}

    // ================================================================================
    // HELPER METHODS
    // ================================================================================

    /**
     * Finds a field by name in the class hierarchy.
     */
    public static Field findField(Class<?> targetClass, String fieldName) throws NoSuchFieldException {
        Class<?> currentClass = targetClass;
        // The walk stops after Object, whose superclass is null. Interfaces are never searched.
        while (currentClass != null) {
            try {
                // getDeclaredField includes private fields. The nearest class wins, so a subclass
                // field hides a same-named superclass field.
                return currentClass.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                currentClass = currentClass.getSuperclass();
            }
        }
        throw new NoSuchFieldException("Field " + fieldName + " not found in " + targetClass.getName() + " hierarchy");
    }

    /**
     * Thread-safe cache helper using a lambda factory.
     */
    public static <K, V> V getOrCompute(ConcurrentHashMap<K, V> map, K key, ValueFactory<K, V> factory) {
        // The factory must not modify the same map, for example through a nested getOrCompute on
        // it. ConcurrentHashMap does not allow that during computeIfAbsent. A null result stores
        // nothing.
        return map.computeIfAbsent(key, factory::apply);
    }

    public interface ValueFactory<T, R> {
        R apply(T key);
    }
}
