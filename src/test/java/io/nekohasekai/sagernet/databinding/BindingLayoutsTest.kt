package io.nekohasekai.sagernet.databinding

import android.view.LayoutInflater
import androidx.appcompat.view.ContextThemeWrapper
import androidx.viewbinding.ViewBinding
import io.nekohasekai.sagernet.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BindingLayoutsTest {

    /** Every binding class inflates its own linked layout and finds each view it binds, of its class. */
    @Test
    fun everyBindingInflatesItsLayout() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_SagerNet)
        val inflater = LayoutInflater.from(context)
        val dir = File(LayoutAboutBinding::class.java.getResource("LayoutAboutBinding.class")!!.toURI()).parentFile!!
        val bindings = dir.list()!!.filter { it.endsWith("Binding.class") }.map {
            Class.forName("io.nekohasekai.sagernet.databinding." + it.removeSuffix(".class"))
        }
        assertTrue(bindings.isNotEmpty())
        val failures = bindings.mapNotNull { type ->
            runCatching {
                val binding = type.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater) as ViewBinding
                binding.root
            }.exceptionOrNull()?.let { type.simpleName + ": " + generateSequence(it) { e -> e.cause }.last() }
        }
        assertEquals("", failures.joinToString("\n"))
    }
}
