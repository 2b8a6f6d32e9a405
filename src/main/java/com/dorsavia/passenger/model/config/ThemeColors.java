/*
 * Holds nine theme colours, each kept as the raw JSON array it was loaded from, and turns them
 * into Android ARGB ints on request. loadJson copies each array present in the section into its
 * field, saveJson writes all nine back under the same keys, and the Argb getters run the stored
 * array through parseColor. Every field starts as an empty array, which parseColor turns into
 * white, so a colour absent from the loaded section renders white. The has-checks only test for
 * null, which only a direct setter call with null can produce.
 */
package com.dorsavia.passenger.model.config;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Theme Colors Structure
 */
public class ThemeColors {
    private JSONArray backgroundColor = new JSONArray();
    private JSONArray backgroundViewBehindButtonsColor = new JSONArray();
    private JSONArray bottomButtonBackgroundColor = new JSONArray();
    private JSONArray darkButtonBackgroundColor = new JSONArray();
    private JSONArray lightButtonBackgroundColor = new JSONArray();
    private JSONArray bottomButtonTextColor = new JSONArray();
    private JSONArray darkButtonTextColor = new JSONArray();
    private JSONArray lightButtonTextColor = new JSONArray();
    private JSONArray textColor = new JSONArray();

    public  boolean loadJson(JSONObject info){
        // One try covers every key, so the first JSONException, such as a key whose value is not
        // an array, stops the load: fields set before it keep their new arrays and later keys are
        // skipped. Example: {"background_color": [...], "bottom_button_background_color": "red"}
        // sets backgroundColor, returns true and never reaches text_color.
        boolean valid = false;
        if (null != info) {
            try {
                if (info.has("background_color")) {
                    setBackgroundColor(info.getJSONArray("background_color"));
                    valid = true;
                }
                if (info.has("background_view_behind_buttons_color")) {
                    setBackgroundViewBehindButtonsColor(info.getJSONArray("background_view_behind_buttons_color"));
                    valid = true;
                }
                if (info.has("bottom_button_background_color")) {
                    setBottomButtonBackgroundColor(info.getJSONArray("bottom_button_background_color"));
                    valid = true;
                }
                if (info.has("dark_button_background_color")) {
                    setDarkButtonBackgroundColor(info.getJSONArray("dark_button_background_color"));
                    valid = true;
                }
                if (info.has("light_button_background_color")) {
                    setLightButtonBackgroundColor(info.getJSONArray("light_button_background_color"));
                    valid = true;
                }
                if (info.has("bottom_button_text_color")) {
                    setBottomButtonTextColor(info.getJSONArray("bottom_button_text_color"));
                    valid = true;
                }
                if (info.has("dark_button_text_color")) {
                    setDarkButtonTextColor(info.getJSONArray("dark_button_text_color"));
                    valid = true;
                }
                if (info.has("light_button_text_color")) {
                    setLightButtonTextColor(info.getJSONArray("light_button_text_color"));
                    valid = true;
                }
                if (info.has("text_color")) {
                    setTextColor(info.getJSONArray("text_color"));
                    valid = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return valid;
    }

    public void saveJson(JSONObject info){
        try {
            // All nine keys are written on every save; a field set to null through its setter is
            // dropped from info, since org.json's put removes a key whose value is null. info must
            // not be null, as only JSONException is caught.
            info.put("background_color", getBackgroundColor());
            info.put("background_view_behind_buttons_color", getBackgroundViewBehindButtonsColor());
            info.put("bottom_button_background_color", getBottomButtonBackgroundColor());
            info.put("dark_button_background_color", getDarkButtonBackgroundColor());
            info.put("light_button_background_color", getLightButtonBackgroundColor());
            info.put("bottom_button_text_color", getBottomButtonTextColor());
            info.put("dark_button_text_color", getDarkButtonTextColor());
            info.put("light_button_text_color", getLightButtonTextColor());
            info.put("text_color", getTextColor());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONArray getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Parses the stored array on each call, so a colour set after loading shows up at once; no
     * parsed value is kept.
     */
    public int getBackgroundColorArgb() {
        return parseColor(getBackgroundColor());
    }

    /**
     * Stores whatever it is given, null included, and always returns true; nothing is checked
     * here, so a malformed array only surfaces later as white from parseColor.
     */
    public boolean setBackgroundColor(JSONArray color) {
        backgroundColor = color;
        return true;
    }

    public JSONArray getBackgroundViewBehindButtonsColor() {
        return backgroundViewBehindButtonsColor;
    }

    public boolean setBackgroundViewBehindButtonsColor(JSONArray color) {
        backgroundViewBehindButtonsColor = color;
        return true;
    }

    public JSONArray getBottomButtonBackgroundColor() {
        return bottomButtonBackgroundColor;
    }

    public int getBottomButtonBackgroundColorArgb() {
        return parseColor(getBottomButtonBackgroundColor());
    }

    public boolean setBottomButtonBackgroundColor(JSONArray color) {
        bottomButtonBackgroundColor = color;
        return true;
    }

    public JSONArray getDarkButtonBackgroundColor() {
        return darkButtonBackgroundColor;
    }

    public int getDarkButtonBackgroundColorArgb() {
        return parseColor(getDarkButtonBackgroundColor());
    }

    public boolean setDarkButtonBackgroundColor(JSONArray color) {
        darkButtonBackgroundColor = color;
        return true;
    }

    /**
     * Only checks for null; an empty array, the starting value, still counts as present even
     * though getDarkButtonBackgroundColorArgb returns white for it.
     */
    public Boolean hasDarkButtonBackgroundColor() {
        return darkButtonBackgroundColor != null;
    }

    public JSONArray getLightButtonBackgroundColor() {
        return lightButtonBackgroundColor;
    }

    public int getLightButtonBackgroundColorArgb() {
        return parseColor(getLightButtonBackgroundColor());
    }

    public boolean setLightButtonBackgroundColor(JSONArray color) {
        lightButtonBackgroundColor = color;
        return true;
    }

    public JSONArray getBottomButtonTextColor() {
        return bottomButtonTextColor;
    }

    public int getBottomButtonTextColorArgb() {
        return parseColor(getBottomButtonTextColor());
    }

    public boolean setBottomButtonTextColor(JSONArray color) {
        bottomButtonTextColor = color;
        return true;
    }

    public Boolean hasLightButtonBackgroundColor() {
        return lightButtonBackgroundColor != null;
    }

    public JSONArray getDarkButtonTextColor() {
        return darkButtonTextColor;
    }

    public int getDarkButtonTextColorArgb() {
        return parseColor(getDarkButtonTextColor());
    }

    public boolean setDarkButtonTextColor(JSONArray color) {
        darkButtonTextColor = color;
        return true;
    }

    public Boolean hasDarkButtonTextColor() {
        return darkButtonTextColor != null;
    }

    public Boolean hasLightButtonTextColor() {
        return lightButtonTextColor != null;
    }

    public JSONArray getLightButtonTextColor() {
        return lightButtonTextColor;
    }

    public int getLightButtonTextColorArgb() {
        return parseColor(getLightButtonTextColor());
    }

    public boolean setLightButtonTextColor(JSONArray color) {
        lightButtonTextColor = color;
        return true;
    }

    public JSONArray getTextColor() {
        return textColor;
    }

    public int getTextColorArgb() {
        return parseColor(getTextColor());
    }

    public boolean setTextColor(JSONArray color) {
        textColor = color;
        return true;
    }

    // Accepts [a, r, g, b] (alpha ignored, always opaque) or [r, g, b]; white if unparsable
    private int parseColor(JSONArray arrayColor) {
        // White is the fallback for any other array length, including the initial empty array, and
        // for any element that fails to read or parse.
        int color = Color.WHITE;
        // Each element is read as a string and run through Integer.parseInt, so a non-numeric
        // entry throws NumberFormatException, caught by the second catch; a null array throws on
        // length() and lands there too.
        try {
            if (arrayColor.length() == 4) {
                // The first element is skipped and alpha forced to 255, so ["0", "10", "20", "30"]
                // and ["10", "20", "30"] both give 0xFF0A141E.
                color = Color.argb(255, Integer.parseInt(arrayColor.getString(1)), Integer.parseInt(arrayColor.getString(2)), Integer.parseInt(arrayColor.getString(3)));
            } else if (arrayColor.length() == 3) {
                color = Color.rgb(Integer.parseInt(arrayColor.getString(0)), Integer.parseInt(arrayColor.getString(1)), Integer.parseInt(arrayColor.getString(2)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }
}
