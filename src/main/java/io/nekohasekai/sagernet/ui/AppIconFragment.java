/*
 * Shows a three-column grid of app icon choices: every built-in variant, then the saved custom
 * icon if one exists, then an add tile. The add tile opens the content picker, a picked image goes
 * to the crop screen, and when that screen returns the grid is rebuilt. Tapping a variant applies
 * it. Tapping the custom tile pins a shortcut with the saved image and marks it active. Both then
 * rebuild the grid so the highlight moves. bindGrid reads everything from DataStore and the
 * current variant on every call, so it can be called any number of times.
 */
package io.nekohasekai.sagernet.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.ktx.ViewPressAnimation;
import io.nekohasekai.sagernet.utils.AppIconSwitcher;
import io.nekohasekai.sagernet.utils.Theme;
import io.nekohasekai.sagernet.widget.ListListener;

import java.io.File;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

/**
 * Фрагмент выбора иконки приложения: сетка вариантов {@link AppIconSwitcher.Variant}, плитка своей
 * иконки (если сохранена) и плитка добавления — выбрать картинку из галереи и обрезать её.
 * Хост — {@link AppIconActivity}.
 */
public final class AppIconFragment extends Fragment {

    // Выбранную картинку отдаём на обрезку (kind="app").
    // По ActivityResult перепривязываем сетку — добавленная иконка появится без выхода с экрана.
    private final ActivityResultLauncher<Intent> cropIcon = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The result code is ignored, so the grid is rebuilt whether cropping finished or
                // was cancelled; if the fragment has no view any more, nothing is done.
                View v = getView();
                if (v != null) {
                    LinearLayout grid = v.findViewById(R.id.icon_grid);
                    if (grid != null) bindGrid(grid);
                }
            });

    private final ActivityResultLauncher<String> chooseIcon = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                // The picker returns null when the user backs out, and then nothing happens; the
                // read-permission flag passes access to the picked URI on to the crop screen.
                if (uri != null) {
                    cropIcon.launch(new Intent(requireContext(), IconCropActivity.class)
                            .setData(uri)
                            .putExtra("kind", "app")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                }
            });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_app_icon, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(Theme.INSTANCE.currentBackgroundRes());
        ViewCompat.setOnApplyWindowInsetsListener(view, ListListener.INSTANCE);
        // Отступ хедера под статус-бар плюс 6dp.
        View headerView = view.findViewById(R.id.icon_ios_header);
        ViewCompat.setOnApplyWindowInsetsListener(headerView, new androidx.core.view.OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public androidx.core.view.WindowInsetsCompat onApplyWindowInsets(@NonNull View v,
                    @NonNull androidx.core.view.WindowInsetsCompat insets) {
                // The top padding is the status bar height plus 6dp in pixels, for example 24px at
                // density 2.0 gives 24 + 12 = 36px; the other three paddings are kept as they are.
                int top = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.statusBars()).top;
                int extra = (int) (6 * getResources().getDisplayMetrics().density);
                v.setPadding(v.getPaddingLeft(), top + extra, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            }
        });
        // Requesting insets makes the listener run even if insets were already dispatched before
        // it was attached.
        ViewCompat.requestApplyInsets(headerView);
        ViewPressAnimation.INSTANCE.setOnClick(view.findViewById(R.id.icon_ios_back), v -> {
            requireActivity().finish();
            return Unit.INSTANCE;
        });
        // The back callback is tied to the view lifecycle, so it goes away with the view; both
        // system back and the header back button finish the host.
        if (requireActivity() instanceof AppIconActivity) {
            requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),
                    new OnBackPressedCallback(true) {
                        @Override
                        public void handleOnBackPressed() {
                            requireActivity().finish();
                        }
                    });
        }
        bindGrid(view.findViewById(R.id.icon_grid));
    }

    /**
     * Полностью перерисовывает сетку: варианты (активный — обводкой), затем своя иконка (если есть),
     * затем плитка добавления и подсказка. 3 колонки, ряды — горизонтальные LinearLayout по weight-1.
     */
    private void bindGrid(LinearLayout grid) {
        // Clearing first is what makes repeated calls safe; without it every rebind would append
        // another full grid and hint.
        grid.removeAllViews();
        AppIconSwitcher.Variant[] variants = AppIconSwitcher.Variant.values();
        DataStore store = DataStore.INSTANCE;
        boolean hasCustom = !StringsKt.isBlank(store.getCustomAppIcon());
        // Индексы сетки: все варианты, дальше «свой» (если есть), дальше «добавить» (всегда последним).
        int addIndex = variants.length + (hasCustom ? 1 : 0);
        int total = addIndex + 1;
        float dp = getResources().getDisplayMetrics().density;
        int gap = (int) (10 * dp);
        AppIconSwitcher.Variant current = AppIconSwitcher.INSTANCE.current();

        LinearLayout row = null;
        for (int i = 0; i < total; i++) {
            int col = i % 3;
            // A new row starts at every index divisible by 3; because index 0 always starts one,
            // row is never null when a cell is added below.
            if (col == 0) {
                row = new LinearLayout(requireContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (i > 0) rlp.topMargin = (int) (12 * dp);
                row.setLayoutParams(rlp);
                grid.addView(row);
            }
            // getOrNull gives null past the variants, so a null variant means either the custom
            // tile or the add tile.
            AppIconSwitcher.Variant variant = ArraysKt.getOrNull(variants, i);
            boolean isAdd = i == addIndex;
            View cell = getLayoutInflater().inflate(R.layout.item_app_icon_choice, row, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // Zero width with weight 1 splits the row equally, and only columns 1 and 2 get the
            // start margin, so the gap appears only between cells.
            if (col != 0) lp.setMarginStart(gap);
            cell.setLayoutParams(lp);

            MaterialCardView card = cell.findViewById(R.id.icon_choice_card);
            ImageView iconView = cell.findViewById(R.id.icon_choice_image);
            TextView title = cell.findViewById(R.id.icon_choice_title);

            // Активность: у плитки добавления активной быть не может — она всегда последняя.
            boolean active = !isAdd && (variant != null ? (variant == current && !store.getCustomAppIconActive())
                    : store.getCustomAppIconActive());
            card.setStrokeWidth(active ? (int) (2 * dp) : 0);

            if (isAdd) {
                // Плитка добавления: выбрать картинку из галереи → обрезка.
                title.setText("Добавить");
                iconView.setImageResource(R.drawable.ic_baseline_add_24);
                iconView.setImageTintList(ColorStateList.valueOf(Theme.INSTANCE.accentColor(requireContext())));
                int pad = (int) (24 * dp);
                iconView.setPadding(pad, pad, pad, pad);
                cell.setContentDescription("Добавить свою иконку приложения. Выбрать изображение и обрезать");
                ViewPressAnimation.INSTANCE.setOnClick(cell, v -> {
                    // Пикер — в try: на устройстве может не быть приложения для выбора изображений.
                    boolean launched;
                    try {
                        chooseIcon.launch("image/*");
                        launched = true;
                    } catch (Throwable e) {
                        launched = false;
                    }

                    // A picker launch that throws, such as when no app can handle the request,
                    // ends here with a long toast instead of a crash.
                    if (!launched) {
                        Toast.makeText(requireContext(), "На устройстве нет приложения для выбора изображений", 1).show();
                    }

                    return Unit.INSTANCE;
                });
            } else if (variant != null) {
                title.setText(variant.getTitleRes());
                iconView.setImageResource(variant.getIconRes());
                ViewPressAnimation.INSTANCE.setOnClick(cell, v -> {
                    AppIconSwitcher.INSTANCE.apply(requireContext(), variant);
                    Toast.makeText(requireContext(), R.string.settings_app_icon_applied, Toast.LENGTH_LONG).show();
                    bindGrid(grid); // рамка переезжает на выбранный вариант
                    return Unit.INSTANCE;
                });
            } else {
                // Своя иконка: превью; тап закрепляет ярлык с ней (pinCustomAppIcon).
                title.setText("Своя иконка");
                // The preview loads the stored file path directly; the same path is decoded again
                // when the tile is tapped.
                iconView.setImageURI(Uri.fromFile(new File(store.getCustomAppIcon())));
                ViewPressAnimation.INSTANCE.setOnClick(cell, v -> {
                    // decodeFile gives null when the file is missing or unreadable; the active
                    // flag is set only after pinning succeeds, so a failed attempt leaves the
                    // highlight where it was.
                    Bitmap bmp = BitmapFactory.decodeFile(store.getCustomAppIcon());
                    if (bmp == null || !IconCropActivityKt.pinCustomAppIcon(requireContext(), bmp)) {
                        Toast.makeText(requireContext(), "Не удалось добавить ярлык с выбранной иконкой", Toast.LENGTH_LONG).show();
                    } else {
                        store.setCustomAppIconActive(true);
                        bindGrid(grid); // рамка переехала на плитку своей иконки
                    }
                    return Unit.INSTANCE;
                });
            }
            row.addView(cell);
        }
        // Добить последний ряд пустыми weight-ячейками, чтобы колонки держали ширину.
        int rem = total % 3;
        if (rem != 0) {
            for (int i = 0; i < 3 - rem; i++) {
                View pad = new View(requireContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 1, 1f);
                lp.setMarginStart(gap);
                pad.setLayoutParams(lp);
                row.addView(pad);
            }
        }

        // The hint goes straight into the grid after the rows; it is removed and added again on
        // every rebuild along with everything else.
        TextView hint = new TextView(requireContext());
        hint.setText("Добавить — выбрать изображение и обрезать его. Своя иконка используется для ярлыка TrueSlash на главном экране.");
        hint.setTextSize(13f);
        hint.setTextColor(Theme.INSTANCE.resolveColor(requireContext(), R.color.incy_text_secondary));
        // 4dp on the sides and 18dp on top set the hint apart from the last row.
        int hp = (int) (4 * dp);
        hint.setPadding(hp, (int) (18 * dp), hp, 0);
        grid.addView(hint);
    }
}
