/*
 * Turns one JSON field description into one View and keeps enough state to validate and read it.
 * The constructor reads each key with opt defaults and calls buildView, which picks the layout
 * from the lower-cased type. For groups, the check listeners keep checkBoxMap up to date and clear
 * any error marks as the user interacts. The caller takes getView, checks isValid, marks problems
 * with the setHeaderError, setCheckBoxError and setEditableError methods, and reads the answer
 * with getValue.
 */
package net.dravafen.papertrell.customviews;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import net.dravafen.papertrell.utils.DisplayUtils;

/**
 * One custom sign-up field, built from the server's JSON description:
 * <pre>
 * {"id": "company", "type": "text", "label": "Company", "required": true, "placeholder": "..."}
 * {"id": "topics", "type": "checkbox-group", "label": "Topics", "required": true,
 *  "values": [{"id": "t1", "label": "History", "value": "history"}, ...]}
 * </pre>
 * Types: text, textarea, number, date (an input), header (a heading, no input), checkbox-group
 * (one check box per value) and radio-group (one choice among the values). "keyType" may name a
 * different type for serialising; it defaults to "type".
 */
public class CustomSignUpView {

    private static final String TYPE_TEXT = "text";
    private static final String TYPE_TEXTAREA = "textarea";
    private static final String TYPE_NUMBER = "number";
    private static final String TYPE_DATE = "date";
    private static final String TYPE_HEADER = "header";
    private static final String TYPE_CHECKBOX_GROUP = "checkbox-group";
    private static final String TYPE_RADIO_GROUP = "radio-group";

    private static final int ERROR_COLOR = Color.RED;

    private final Context mContext;
    /**
     * Kept as given. Comparisons lower-case it first, so "Text" and "text" build the same field.
     */
    private final String type;
    private final String keyType;
    private final String keyId;
    private final String label;
    private final String placeholder;
    private final boolean required;
    private final JSONArray values;

    /**
     * Null for an unknown type or a group without values. Callers must check before adding it to a
     * layout.
     */
    private View view;
    /**
     * Null for a check box group with at most one value, since that case gets no heading.
     */
    private TextView tvHeader;
    /**
     * Set only for text, textarea, number and date. getValue and isValid rely on it being null for
     * the other types.
     */
    private EditText editText;
    /**
     * The group's first check box, returned by getCheckBox for error marking.
     */
    private CheckBox checkBox;
    /**
     * Checked options of a group: option id -> option value, in the order of the values.
     */
    private final HashMap<String, String> checkBoxMap = new LinkedHashMap<>();

    public CustomSignUpView(Context context, JSONObject field) {
        mContext = context;
        type = field.optString("type", "");
        keyType = field.optString("keyType", type);
        keyId = field.optString("id", "");
        label = field.optString("label", "");
        placeholder = field.optString("placeholder", "");
        required = field.optBoolean("required", false);
        // Null when "values" is missing or not an array. The group branches treat that as zero
        // options.
        values = field.optJSONArray("values");
        buildView();
    }

    private void buildView() {
        // Locale.US avoids locale-specific case rules, such as the Turkish dotted i, breaking the
        // type match.
        String t = type.toLowerCase(Locale.US);
        if (t.equals(TYPE_TEXT) || t.equals(TYPE_TEXTAREA) || t.equals(TYPE_NUMBER) || t.equals(TYPE_DATE)) {
            LinearLayout layout = newContainer();
            // A trailing " *" marks a required field in its heading.
            tvHeader = newHeader(label + (required ? " *" : ""));
            layout.addView(tvHeader);
            editText = new EditText(mContext);
            editText.setHint(placeholder);
            if (t.equals(TYPE_TEXTAREA)) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setMinLines(3);
            } else if (t.equals(TYPE_NUMBER)) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (t.equals(TYPE_DATE)) {
                // Not focusable, so no keyboard opens. The text can only come from the date
                // picker.
                editText.setFocusable(false);
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDatePicker();
                    }
                });
            } else {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            layout.addView(editText);
            view = layout;
        } else if (t.equals(TYPE_HEADER)) {
            tvHeader = newHeader(label);
            tvHeader.setTypeface(Typeface.DEFAULT_BOLD);
            tvHeader.setTextSize(18);
            view = tvHeader;
        } else if (t.equals(TYPE_CHECKBOX_GROUP)) {
            LinearLayout layout = newContainer();
            // A heading appears only with two or more values. A single check box carries the label
            // itself.
            if (values != null && values.length() > 1) {
                tvHeader = newHeader(label + (required ? " *" : ""));
                layout.addView(tvHeader);
            }
            int count = values != null ? values.length() : 0;
            for (int i = 0; i < count; i++) {
                JSONObject option = values.optJSONObject(i);
                if (option == null)
                    continue;
                // Falls back to the option's index, so options without ids still get distinct map
                // keys.
                final String optionId = option.optString("id", String.valueOf(i));
                final String optionValue = option.optString("value", "");
                CheckBox cb = new CheckBox(mContext);
                // A single check box carries the field's label when it has none of its own.
                String text = option.optString("label", optionValue);
                // For example, one option with no label and an empty value shows the field's
                // label.
                if (count == 1 && text.equals(""))
                    text = label;
                cb.setText(text);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Entries stay in the order they were checked. Checking t2 and then t1
                        // makes getValue return t2's value first.
                        if (isChecked)
                            checkBoxMap.put(optionId, optionValue);
                        else
                            checkBoxMap.remove(optionId);
                        // Interacting with any box clears both its own error and the heading's red
                        // error state.
                        buttonView.setError(null);
                        clearHeaderError();
                    }
                });
                if (checkBox == null)
                    checkBox = cb;
                layout.addView(cb);
            }
            // A group with no values has no View, and isValid then treats it as valid.
            view = count > 0 ? layout : null;
        } else if (t.equals(TYPE_RADIO_GROUP)) {
            LinearLayout layout = newContainer();
            tvHeader = newHeader(label + (required ? " *" : ""));
            layout.addView(tvHeader);
            RadioGroup radioGroup = new RadioGroup(mContext);
            radioGroup.setOrientation(RadioGroup.VERTICAL);
            int count = values != null ? values.length() : 0;
            for (int i = 0; i < count; i++) {
                JSONObject option = values.optJSONObject(i);
                if (option == null)
                    continue;
                final String optionId = option.optString("id", String.valueOf(i));
                final String optionValue = option.optString("value", "");
                RadioButton rb = new RadioButton(mContext);
                // RadioGroup tracks the single checked button by view id, so each button needs a
                // unique id.
                rb.setId(View.generateViewId());
                rb.setText(option.optString("label", optionValue));
                rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Unchecking the previous button also fires this listener with false and
                        // is ignored. The clear on the new check already removed that button's
                        // entry.
                        if (isChecked) {
                            // Clearing first leaves exactly one entry, the chosen option.
                            checkBoxMap.clear();
                            checkBoxMap.put(optionId, optionValue);
                            clearHeaderError();
                        }
                    }
                });
                radioGroup.addView(rb);
            }
            layout.addView(radioGroup);
            view = count > 0 ? layout : null;
        } else {
            view = null;
        }
    }

    private LinearLayout newContainer() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Adds 4dp of vertical padding between fields.
        int padding = DisplayUtils.dpToPx(mContext, 4);
        layout.setPadding(0, padding, 0, padding);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    private TextView newHeader(String text) {
        TextView header = new TextView(mContext);
        header.setText(text);
        header.setTextColor(Color.DKGRAY);
        return header;
    }

    private void showDatePicker() {
        // The picker opens on today's date.
        final Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                // DatePicker months are 0-based, so month index 2 becomes "03". Days are
                // zero-padded to two digits.
                editText.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
                editText.setError(null);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void clearHeaderError() {
        if (tvHeader != null) {
            tvHeader.setError(null);
            tvHeader.setTextColor(Color.DKGRAY);
        }
    }

    /**
     * The field's View, or null when its type is unknown or a group has no values.
     */
    public View getView() {
        // Must be checked for null before adding it to a layout.
        return view;
    }

    public String getType() {
        return type;
    }

    public String getKeyType() {
        return keyType;
    }

    public String getKeyId() {
        return keyId;
    }

    public JSONArray getValues() {
        return values;
    }

    /**
     * The typed text of an input field; "" for a header; the checked values joined with "," for
     * a group.
     */
    public String getValue() {
        // An input field returns its trimmed text even when empty, so checkBoxMap is never
        // consulted for it.
        if (editText != null)
            return editText.getText().toString().trim();
        if (!checkBoxMap.isEmpty()) {
            StringBuilder joined = new StringBuilder();
            // Checked values "history" and "art" give "history,art".
            for (String value : checkBoxMap.values()) {
                if (joined.length() > 0)
                    joined.append(",");
                joined.append(value);
            }
            return joined.toString();
        }
        return "";
    }

    /**
     * Checked options of a group: option id -> option value.
     */
    public HashMap<String, String> getCheckBoxMap() {
        // Returns the live map, so later checks and unchecks show up through it.
        return checkBoxMap;
    }

    /**
     * False when the field is required and not filled (no text, or no option checked).
     */
    public boolean isValid() {
        // A field that is not required, or has no View, always passes.
        if (!required || view == null)
            return true;
        String t = type.toLowerCase(Locale.US);
        // A group passes when at least one option is checked.
        if (t.equals(TYPE_CHECKBOX_GROUP) || t.equals(TYPE_RADIO_GROUP))
            return !checkBoxMap.isEmpty();
        // Text that is only whitespace counts as empty.
        if (editText != null)
            return editText.getText().toString().trim().length() > 0;
        // Reached only for a header, which has no input.
        return true;
    }

    public TextView getTvHeader() {
        return tvHeader;
    }

    public EditText getEditText() {
        return editText;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    /**
     * Turns the heading red and shows the message. clearHeaderError undoes both once the user
     * checks an option.
     */
    public void setHeaderError(TextView header, String msg) {
        header.setTextColor(ERROR_COLOR);
        header.setError(msg);
    }

    public void setCheckBoxError(CheckBox cb) {
        cb.setError("Must be checked");
    }

    public void setEditableError(EditText et) {
        et.setError("Empty field!");
    }
}
