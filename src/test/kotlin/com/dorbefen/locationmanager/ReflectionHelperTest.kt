/*
 * Tests ReflectionHelper against small nested classes. Base and Child provide private fields
 * across a class hierarchy, plus a self-referencing next link for chained reads. Made has only
 * private constructors, one of which throws. The tests cover reading and writing fields by name,
 * cached field accessors, accessor chains, constructor invokers, constant providers and per-key
 * locks.
 */
package com.dorbefen.locationmanager

import com.dorbefen.locationmanager.util.ReflectionHelper
import org.junit.Assert.*
import org.junit.Test

class ReflectionHelperTest {
    open class Base { private val secret: String = "base"; var count: Int = 3 }
    class Child : Base() { private var next: Child? = null; private val label = "child" }
    class Made private constructor(val value: String) {
        private constructor(fail: Int) : this("x") { throw IllegalStateException("boom $fail") }
    }

    @Test
    fun fieldsAreReadAndWrittenThroughTheHierarchy() {
        val child = Child()
        assertEquals("child", ReflectionHelper.getFieldValue(child, "label"))
        // secret is declared private in Base, so the lookup must reach the superclass of Child to
        // find it.
        assertEquals("base", ReflectionHelper.getFieldValue(child, "secret", String::class.java))
        // count is an Int field whose value comes back boxed, so the typed read asks for
        // java.lang.Integer; asking for String throws ClassCastException instead.
        assertEquals(3, ReflectionHelper.getFieldValue(child, "count", Integer::class.java))
        assertTrue(runCatching { ReflectionHelper.getFieldValue(child, "count", String::class.java) }
            .exceptionOrNull() is ClassCastException)
        assertTrue(runCatching { ReflectionHelper.getFieldValue(child, "missing") }.exceptionOrNull()!!.message!!
            .startsWith("Field not found: missing"))
        // secret is declared as a val, yet setFieldValue overwrites it, as the read that follows
        // confirms.
        ReflectionHelper.setFieldValue(child, "secret", "changed")
        assertEquals("changed", ReflectionHelper.getFieldValue(child, "secret"))
    }

    @Test
    fun accessorsShareOneCacheEntryAndChain() {
        val byName = ReflectionHelper.createFieldAccessor(Base::class.java, "secret")
        // Looking up by class and name and looking up by the Field object itself yield the same
        // accessor instance.
        assertSame(byName, ReflectionHelper.createFieldAccessor(Base::class.java.getDeclaredField("secret")))

        val inner = Child()
        val outer = Child()
        ReflectionHelper.setFieldValue(outer, "next", inner)
        ReflectionHelper.setFieldValue(inner, "secret", "inner")
        val next = ReflectionHelper.createFieldAccessor(Child::class.java, "next")
        val chain = ReflectionHelper.createChainedAccessor(next, byName)
        // The chain reads outer.next, which is inner, and then inner's secret.
        assertEquals("inner", chain.invoke(outer))
        assertNull(chain.invoke(inner)) // a null link ends the chain
        // lift(next) followed by next reads next twice: outer.next is inner and inner.next is
        // null, giving null; once inner.next points back to outer, the result is outer.
        val longer = ReflectionHelper.createChainedAccessor(ReflectionHelper.lift(next), next)
        assertNull(longer.invoke(outer))
        ReflectionHelper.setFieldValue(inner, "next", outer)
        assertSame(outer, longer.invoke(outer))
        assertNull(ReflectionHelper.createChainedAccessor(ReflectionHelper.nullChainedAccessor(), next).invoke(outer))
    }

    @Test
    fun constructorsConstantsAndLocks() {
        val made = ReflectionHelper.createConstructorInvoker(Made::class.java, String::class.java).invoke("v") as Made
        assertEquals("v", made.value)
        // In Kotlin Long::class.java is the primitive long, and Made has no constructor taking it.
        assertTrue(runCatching { ReflectionHelper.createConstructorInvoker(Made::class.java, Long::class.java) }
            .exceptionOrNull()!!.message!!.startsWith("Constructor not found"))
        val failure = runCatching {
            ReflectionHelper.createConstructorInvoker(Made::class.java, Int::class.javaPrimitiveType).invoke(7)
        }.exceptionOrNull()!!
        // The IllegalStateException thrown inside the int constructor sits two causes deep in the
        // failure.
        assertEquals("boom 7", failure.cause!!.cause!!.message)

        assertEquals(42, ReflectionHelper.createConstantProvider(Made::class.java, 42).invoke("any", 1))
        // One key always yields the same lock object, and a different key yields a different one.
        assertSame(ReflectionHelper.getOrCreateLock("k"), ReflectionHelper.getOrCreateLock("k"))
        assertNotSame(ReflectionHelper.getOrCreateLock("k"), ReflectionHelper.getOrCreateLock("other"))
    }
}
