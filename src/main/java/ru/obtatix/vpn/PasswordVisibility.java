/*
 * Binds a password field to a toggle view. Each tap flips the field between masked and plain text,
 * and the toggle's icon or label, content description and selected state are updated in the same
 * step. The field starts masked.
 */
package ru.obtatix.vpn;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

/** Переключатель видимости пароля с согласованной подсказкой для TalkBack. */
final class PasswordVisibility {
    private final EditText password;
    private final View toggle;
    private boolean shown;

    PasswordVisibility(EditText password, View toggle) {
        this.password = password;
        this.toggle = toggle;
        // Текст поля не сохраняется при пересоздании.
        password.setSaveEnabled(false);
        password.setFreezesText(false);
        // hide runs after both fields are assigned, because setShown uses password and toggle.
        hide();

        toggle.setOnClickListener(v -> setShown(!shown));
    }

    /** Скрывает пароль. */
    void hide() {
        setShown(false);
    }

    private void setShown(boolean show) {
        // Changing the transformation method can move the cursor, so the selection is read first
        // and restored afterwards; negative values mean there is no selection.
        int start = password.getSelectionStart();
        int end = password.getSelectionEnd();
        password.setTransformationMethod(show ? null : PasswordTransformationMethod.getInstance());
        if (start >= 0 && end >= 0) password.setSelection(start, end);
        shown = show;
        String description = AppUpdates.tr(
                show ? "Скрыть пароль" : "Показать пароль",
                show ? "Hide password" : "Show password");
        // An ImageButton swaps its icon, and a text toggle shows the action as its label. Both get
        // the same spoken description.
        if (toggle instanceof ImageButton) ((ImageButton) toggle)
                .setImageResource(show ? R.drawable.ic_eye_off : R.drawable.ic_eye);
        else if (toggle instanceof TextView) ((TextView) toggle).setText(description);
        toggle.setContentDescription(description);
        toggle.setSelected(show);
    }
}
