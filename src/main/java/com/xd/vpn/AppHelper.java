/*
 * Holds the activity's default preferences with one shared editor, a Secrets instance and the
 * translation table from the server. translate looks a text up as a key and falls back to the text
 * itself, and translateViews applies it in place across a whole view tree. showLanguageDialog
 * builds its choices from the saved lang_list and restarts the activity to apply one.
 */
package com.xd.vpn;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import openvpn.security.traffic.Secrets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity's settings, secrets and translations.
 */
public class AppHelper {

    public SharedPreferences prefs;
    /**
     * One editor made at construction and shared by every caller; changes reach prefs only when
     * apply or commit is called on it.
     */
    public SharedPreferences.Editor editor;
    public Secrets secrets = new Secrets();
    private final MainActivity activity;
    private JSONObject languageContent = new JSONObject();

    public AppHelper(MainActivity activity) {
        this.activity = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        editor = prefs.edit();
    }

    /**
     * Keeps the server's translations: each key is an English text, its value the translation.
     */
    public void loadLanguageContent(JSONObject content) {
        languageContent = content;
    }

    public String translate(String text) {
        // A missing key gives back the text unchanged: with {"connected":"Verbunden"}, "connected"
        // becomes "Verbunden" while "Settings" stays "Settings".
        return languageContent.optString(text, text);
    }

    public void translateViews(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Buttons and other TextView subclasses match here too; the text is replaced in place,
            // so a second pass would look up the translations themselves as keys.
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                textView.setText(translate(textView.getText().toString()));
            } else if (child instanceof ViewGroup) {
                translateViews((ViewGroup) child);
            }
        }
    }

    /**
     * Lists the languages of lang_list. A choice is saved as "lang" and the activity starts afresh,
     * so that initialization fetches that language.
     */
    public void showLanguageDialog() {
        String[] symbols;
        try {
            // With no saved lang_list the default "[]" gives an empty list of items; a malformed
            // entry, or one without symbol, lands in the catch and no dialog is shown.
            JSONArray languages = new JSONArray(prefs.getString("lang_list", "[]"));
            symbols = new String[languages.length()];
            for (int i = 0; i < languages.length(); i++) {
                symbols[i] = languages.getJSONObject(i).getString("symbol");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        new AlertDialog.Builder(activity).setTitle(translate("Language")).setItems(symbols, (dialog, which) -> {
            editor.putString("lang", symbols[which]).apply();
            dialog.dismiss();
            activity.finish();
            activity.startActivity(new Intent(activity, MainActivity.class));
        }).show();
    }
}
