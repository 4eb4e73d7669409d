/*
 * Shows the network tools page. The constructor hands its layout to NamedFragment, and name0 takes
 * the page title from the application's strings. onViewCreated binds the layout and makes the STUN
 * test button open StunActivity.
 */
package io.nekohasekai.sagernet.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.databinding.LayoutNetworkBinding;
import io.nekohasekai.sagernet.ktx.UtilsKt;

/** Network tools page; opens the STUN test via {@code StunActivity}. */
public final class NetworkFragment extends NamedFragment {

    public NetworkFragment() {
        super(R.layout.layout_network);
    }

    @Override
    public String name0() {
        return UtilsKt.getApp().getString(R.string.tools_network);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LayoutNetworkBinding binding = LayoutNetworkBinding.bind(view);
        binding.stunTest.setOnClickListener(v ->
                startActivity(new Intent(requireContext(), StunActivity.class)));
    }
}
