/*
 * Builds the tools page on top of ToolbarFragment. It titles the toolbar, makes a list of pages
 * holding one NetworkFragment, and gives the ViewPager2 an adapter over that list.
 * TabLayoutMediator then ties the tab strip to the pager and calls configureTab for each position
 * to name its tab.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.View
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutToolsBinding

/** The tools page of the main screen: a tab for each tool page. */
class ToolsFragment : ToolbarFragment(R.layout.layout_tools) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must come first, since it assigns toolbar, which the next line uses.
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.menu_tools)
        val pages = arrayListOf<NamedFragment>(NetworkFragment())
        val binding = LayoutToolsBinding.bind(view)
        binding.toolsPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = pages.size
            override fun createFragment(position: Int) = pages[position]
        }
        TabLayoutMediator(binding.toolsTab, binding.toolsPager) { tab, position ->
            configureTab(pages, tab, position)
        }.attach()
    }

    companion object {
        /** A tab is titled with the name of its page. */
        @JvmStatic
        fun configureTab(pages: ArrayList<*>, tab: TabLayout.Tab, position: Int) {
            // The cast throws unless the entry is a NamedFragment, which the only entry of the
            // list built in onViewCreated is.
            tab.text = (pages[position] as NamedFragment).name
        }
    }
}
