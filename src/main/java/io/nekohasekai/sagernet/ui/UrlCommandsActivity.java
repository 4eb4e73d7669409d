/*
 * Shows a read-only screen that lists five deep-link commands. Each command gets a caption above a
 * card holding the command text and a copy button. onCreate inflates the layout and pads the
 * header and content for the system bars through an insets listener. It then wires the back
 * button, builds every row in code from a fixed list and appends a help text last. Copying a
 * command puts it on the clipboard as plain text and shows a short snackbar on the layout root.
 */
package io.nekohasekai.sagernet.ui;

import android.content.ClipData;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.snackbar.Snackbar;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.databinding.LayoutUrlCommandsBinding;
import io.nekohasekai.sagernet.ktx.ViewPressAnimation;
import io.nekohasekai.sagernet.utils.Theme;
import io.nekohasekai.sagernet.widget.LiquidGlass;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;

/**
 * Список deep links {@code trsl://} (только чтение): подпись, команда и кнопка копирования на каждую строку.
 */
public final class UrlCommandsActivity extends ThemedActivity {

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest pixel by adding 0.5
     * before truncating; for example 6 at density 2.75 gives 16.5 + 0.5 = 17.
     */
    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (v * d + 0.5f);
    }

    /** The copy button of one command: puts it on the clipboard and confirms. */
    public static Object copyCommand(
            UrlCommandsActivity activity, String command, LayoutUrlCommandsBinding bind, View v) {
        android.content.ClipboardManager cm = (android.content.ClipboardManager)
                activity.getSystemService(CLIPBOARD_SERVICE);
        // The clip carries a fixed label, and the command string is its only content.
        cm.setPrimaryClip(ClipData.newPlainText("TrueSlash", command));
        Snackbar.make(bind.getRoot(), R.string.copy_success, Snackbar.LENGTH_SHORT).show();
        // Returns Unit.INSTANCE so the method fits callers that expect a Kotlin function result.
        return Unit.INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutUrlCommandsBinding bind = LayoutUrlCommandsBinding.inflate(getLayoutInflater());
        setContentView(bind.getRoot());
        bind.getRoot().setBackgroundResource(Theme.INSTANCE.currentBackgroundRes());

        // The header gets the top system-bar inset plus 6dp and the content gets the bottom inset
        // plus 22dp, while their other paddings are kept. The insets are returned unconsumed, so
        // child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(bind.getRoot(), (v, insets) -> {
            Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            bind.urlCommandsHeader.setPadding(
                    bind.urlCommandsHeader.getPaddingLeft(),
                    i.top + dp(6),
                    bind.urlCommandsHeader.getPaddingRight(),
                    bind.urlCommandsHeader.getPaddingBottom());
            bind.urlCommandsContent.setPadding(
                    bind.urlCommandsContent.getPaddingLeft(),
                    bind.urlCommandsContent.getPaddingTop(),
                    bind.urlCommandsContent.getPaddingRight(),
                    dp(22) + i.bottom);
            return insets;
        });
        // Asks for a fresh inset dispatch so the listener runs even if insets were delivered
        // before it was set.
        ViewCompat.requestApplyInsets(bind.getRoot());

        // The lambda returns Unit.INSTANCE because setOnClick takes a Kotlin function type.
        ViewPressAnimation.INSTANCE.setOnClick(bind.urlCommandsBack, v -> {
            finish();
            return Unit.INSTANCE;
        });

        // Each pair holds a caption string resource and the literal command that is shown and
        // copied; list order is display order.
        List<Pair<Integer, String>> rows = CollectionsKt.listOf(
                new Pair<>(R.string.url_commands_connect, "trsl://connect"),
                new Pair<>(R.string.url_commands_disconnect, "trsl://disconnect"),
                new Pair<>(R.string.url_commands_switch, "trsl://switch"),
                new Pair<>(R.string.url_commands_select_id, "trsl://switch{}"),
                new Pair<>(R.string.url_commands_import, "trsl://import{}"));
        for (Pair<Integer, String> row : rows) {
            final int labelId = row.getFirst();
            final String command = row.getSecond();
            TextView label = new TextView(this);
            label.setText(labelId);
            label.setTextSize(13);
            label.setTextColor(ContextCompat.getColor(label.getContext(), R.color.incy_section_label));
            // Text sizes in this method are in sp, the default unit of setTextSize(float).
            label.setPadding(dp(12), dp(12), 0, dp(7));
            bind.urlCommandsContent.addView(label);

            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setBackgroundResource(LiquidGlass.INSTANCE.cardRes());
            card.setPadding(dp(14), dp(4), dp(8), dp(4));

            TextView code = new TextView(card.getContext());
            code.setText(command);
            code.setTypeface(android.graphics.Typeface.MONOSPACE);
            code.setTextSize(15);
            code.setTextColor(ContextCompat.getColor(code.getContext(), R.color.incy_accent));
            code.getPaint().setUnderlineText(true);
            code.setTextIsSelectable(true);
            // Zero width with weight 1 lets the command fill all the space left of the fixed 48dp
            // copy button, so a long command wraps instead of pushing the button off the card.
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            card.addView(code, clp);

            AppCompatImageButton copyBtn = new AppCompatImageButton(card.getContext(), null);
            copyBtn.setImageResource(R.drawable.ic_ios_copy);
            copyBtn.setImageTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(copyBtn.getContext(), R.color.modern_nav_icon_tint)));
            // The description includes the command, so screen readers can tell the five copy
            // buttons apart.
            copyBtn.setContentDescription(getString(R.string.action_copy) + " " + command);
            copyBtn.setBackgroundResource(android.R.color.transparent);
            copyBtn.setFocusable(true);
            // Each button gets its own click handler, which carries this row's command and the
            // binding that the snackbar uses.
            ViewPressAnimation.INSTANCE.setOnClick(copyBtn,
                    new UrlCommandCopyClick(this, command, bind, 0));
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(dp(48), dp(48));
            card.addView(copyBtn, blp);
            bind.urlCommandsContent.addView(card);
        }

        TextView hint = new TextView(this);
        hint.setText(R.string.url_commands_help);
        hint.setTextSize(13);
        hint.setTextColor(ContextCompat.getColor(hint.getContext(), R.color.incy_text_secondary));
        hint.setPadding(dp(12), dp(14), dp(12), 0);
        bind.urlCommandsContent.addView(hint);
        // Runs after all rows and the hint are added, so it is given the finished view tree.
        LiquidGlass.INSTANCE.applySurfaces(bind.getRoot());
    }
}
