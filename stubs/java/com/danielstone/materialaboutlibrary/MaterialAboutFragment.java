// Stand-in for material-about-library (not served; see README "stubs/"): a fragment that shows the
// list from getMaterialAboutList as cards of rows, in the app's copies of the library's layouts
// (mal_material_about_*), the list in R.id.mal_recyclerview.
package com.danielstone.materialaboutlibrary;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.danielstone.materialaboutlibrary.items.MaterialAboutActionItem;
import com.danielstone.materialaboutlibrary.model.MaterialAboutCard;
import com.danielstone.materialaboutlibrary.model.MaterialAboutList;

import io.nekohasekai.sagernet.databinding.MalMaterialAboutActionItemBinding;
import io.nekohasekai.sagernet.databinding.MalMaterialAboutContentBinding;
import io.nekohasekai.sagernet.databinding.MalMaterialAboutListCardBinding;

import java.util.List;

public abstract class MaterialAboutFragment extends Fragment {

    protected abstract MaterialAboutList getMaterialAboutList(Context activityContext);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MalMaterialAboutContentBinding binding = MalMaterialAboutContentBinding.inflate(inflater, container, false);
        binding.malRecyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.malRecyclerview.setAdapter(new CardAdapter(getMaterialAboutList(requireActivity()).getCards()));
        return binding.getRoot();
    }

    private static final class Holder<B> extends RecyclerView.ViewHolder {
        final B binding;

        Holder(View view, B binding) {
            super(view);
            this.binding = binding;
        }
    }

    private static final class CardAdapter extends RecyclerView.Adapter<Holder<MalMaterialAboutListCardBinding>> {
        private final List<MaterialAboutCard> cards;

        CardAdapter(List<MaterialAboutCard> cards) {
            this.cards = cards;
        }

        @NonNull
        @Override
        public Holder<MalMaterialAboutListCardBinding> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            MalMaterialAboutListCardBinding b = MalMaterialAboutListCardBinding.inflate(
                    LayoutInflater.from(parent.getContext()), parent, false);
            b.malCardRecyclerview.setLayoutManager(new LinearLayoutManager(parent.getContext()));
            return new Holder<>(b.getRoot(), b);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder<MalMaterialAboutListCardBinding> holder, int position) {
            MaterialAboutCard card = cards.get(position);
            MalMaterialAboutListCardBinding b = holder.binding;
            b.malListCardTitle.setVisibility(card.getTitleRes() != 0 ? View.VISIBLE : View.GONE);
            if (card.getTitleRes() != 0) b.malListCardTitle.setText(card.getTitleRes());
            b.malListCard.setStrokeWidth(card.isOutline() ? 1 : 0);
            b.malCardRecyclerview.setAdapter(new ItemAdapter(card.getItems()));
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }
    }

    /**
     * Every row is drawn as an action row, the only item kind here; the library also has title
     * rows and picks a layout for each item type.
     */
    private static final class ItemAdapter extends RecyclerView.Adapter<Holder<MalMaterialAboutActionItemBinding>> {
        private final List<MaterialAboutActionItem> items;

        ItemAdapter(List<MaterialAboutActionItem> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public Holder<MalMaterialAboutActionItemBinding> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            MalMaterialAboutActionItemBinding b = MalMaterialAboutActionItemBinding.inflate(
                    LayoutInflater.from(parent.getContext()), parent, false);
            return new Holder<>(b.getRoot(), b);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder<MalMaterialAboutActionItemBinding> holder, int position) {
            MaterialAboutActionItem item = items.get(position);
            MalMaterialAboutActionItemBinding b = holder.binding;
            Context context = b.getRoot().getContext();
            b.malItemText.setText(item.getText(context));
            CharSequence sub = item.getSubText(context);
            b.malActionItemSubtext.setVisibility(sub != null ? View.VISIBLE : View.GONE);
            b.malActionItemSubtext.setText(sub);
            b.malItemImage.setVisibility(item.getIcon() != 0 ? View.VISIBLE : View.GONE);
            if (item.getIcon() != 0) b.malItemImage.setImageResource(item.getIcon());
            b.getRoot().setOnClickListener(item.getOnClickAction() == null ? null : v -> item.getOnClickAction().onClick());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
