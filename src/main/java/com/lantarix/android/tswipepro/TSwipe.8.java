package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import com.lantarix.android.tswipepro.ui.UIFloatingWindow;
import com.lantarix.android.tswipepro.ui.UIMetrics;
import java.util.List;

/**
 * Input method service that also listens for preference, in-app purchase and license changes.
 * Options and Theme are static, so every instance in the process reads and writes the same
 * objects.
 */
@SuppressLint("HandlerLeak")
public class TSwipe extends InputMethodService implements SharedPreferences.OnSharedPreferenceChangeListener, InAppManager.OnInAppListener, License.LicenseListener {
    // IME
    private DatabaseManager m_DatabaseManager;
    private EditorInfoEx m_EditorInfoEx;
    private AudioManager m_AudioManager;

    // Views
    private KeyboardViewEx m_KeyboardViewEx;
    private SuggestionsView m_SuggestionsView;
    private SuggestionsView m_SuggestionsBarView;
    private FastMessagesView m_FastMessagesView;

    // Theme
    public static TSwipeTheme Theme = new TSwipeTheme();

    // Options
    public static TSwipeOptions Options = new TSwipeOptions();

    // Window mode
    private boolean m_blWindowMode = false;
    private boolean m_blFloatingWindowMode = false;
    /**
     * The window object exists from the start. m_KeyboardWindowLayout and m_SuggestionsWindowView
     * start null and are only dereferenced here when both window mode flags are set.
     */
    private UIFloatingWindow m_KeyboardWindow = new UIFloatingWindow();
    private LinearLayout m_KeyboardWindowLayout = null;
    private SuggestionsView m_SuggestionsWindowView = null;

    private KeyboardLayoutManager m_KeyboardLayoutManager = null;

    // Extensions
    private HardwareKeyboardAddon m_HardwareKeyboardAddon = null;

    /**
     * Reads every preference into the static Options and applies what changed to the live views.
     * It dereferences m_KeyboardLayoutManager, m_AudioManager, m_DatabaseManager, m_EditorInfoEx
     * and m_HardwareKeyboardAddon without null checks, so all five must exist before this runs.
     * The full interface is rebuilt only when a keyboard height or shorten width changed; every
     * other key takes effect without that rebuild.
     */
    private void loadSettings(String sPref) {
        // Load the default values on the first run
        PreferenceManager.setDefaultValues(this, R.xml.prefs, false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        PackageManager pkg = getPackageManager();

        // Stored version code
        Options.VersionCode = prefs.getInt("versionCode", 0);

        // Theme
        Options.ThemeName = prefs.getString("theme", "darkplate");
        Options.GoThemesKeyPaddingMM = TSwipeOptions.getStringFloat(prefs, "go_themes_key_padding", 0.5f);
        // Millimetres are converted to pixels and truncated toward zero. For example, a result of
        // 7.9 pixels becomes 7, and anything under 1 pixel becomes 0.
        Options.GoThemesKeyPadding = (int) UIMetrics.getHeightPerMM(Options.GoThemesKeyPaddingMM);

        // Apply the theme
        Theme.setTheme(Options.ThemeName);

        // Keyboard layouts
        m_KeyboardLayoutManager.setKeyboardOptions(1, prefs.getBoolean("en_enable", false), prefs.getInt("en_rank", -1), prefs.getString("portrait_en_layout", ""), prefs.getString("landscape_en_layout", ""));
        m_KeyboardLayoutManager.setKeyboardOptions(2, prefs.getBoolean("th_enable", false), prefs.getInt("th_rank", -1), prefs.getString("portrait_th_layout", ""), prefs.getString("landscape_th_layout", ""));
        m_KeyboardLayoutManager.setKeyboardOptions(3, prefs.getBoolean("ja_enable", false), prefs.getInt("ja_rank", -1), prefs.getString("portrait_ja_layout", ""), prefs.getString("landscape_ja_layout", ""));
        m_KeyboardLayoutManager.setKeyboardOptions(4, prefs.getBoolean("es_enable", false), prefs.getInt("es_rank", -1), prefs.getString("portrait_es_layout", ""), prefs.getString("landscape_es_layout", ""));
        m_KeyboardLayoutManager.setKeyboardOptions(5, prefs.getBoolean("pl_enable", false), prefs.getInt("pl_rank", -1), prefs.getString("portrait_pl_layout", ""), prefs.getString("landscape_pl_layout", ""));
        m_KeyboardLayoutManager.setKeyboardOptions(6, prefs.getBoolean("zh_enable", false), prefs.getInt("zh_rank", -1), prefs.getString("portrait_zh_layout", ""), prefs.getString("landscape_zh_layout", ""));
        m_KeyboardLayoutManager.setSymKeyboardOptions(prefs.getString("portrait_sym_layout", ""), prefs.getString("landscape_sym_layout", ""));
        m_KeyboardLayoutManager.setNumKeyboardOptions(prefs.getString("portrait_num_layout", ""), prefs.getString("landscape_num_layout", ""));
        m_KeyboardLayoutManager.setNavKeyboardOptions(prefs.getString("portrait_nav_layout", ""), prefs.getString("landscape_nav_layout", ""));

        // Voice input and Thai handwriting recognition
        Options.VoiceInputOn = prefs.getBoolean("voice_input_on", true);
        Options.UseInternalVoiceInput = prefs.getBoolean("use_internal_voice_input", true);
        Options.ContinuousVoiceInput = prefs.getBoolean("continuous_voice_input", true);
        Options.VoiceIntelligentOn = prefs.getBoolean("voice_intelligent_on", true);
        Options.UseVoiceTouchCommand = prefs.getBoolean("use_voice_touch_command", false);
        // The voice key is shown only if some installed activity handles ACTION_RECOGNIZE_SPEECH
        // and the user has voice input on. An empty query result, or VoiceInputOn false, always
        // leaves VoiceRecognitionOn false.
        List<ResolveInfo> vList = pkg.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (vList.size() == 0) {
            Options.VoiceRecognitionOn = false;
        } else {
            Options.VoiceRecognitionOn = true;
        }
        if (!Options.VoiceInputOn) Options.VoiceRecognitionOn = false;
        Options.ThaiHandwritingRecognitionOn = prefs.getBoolean("th_handwriting_recognition", false);

        // Reload the keyboard layouts
        m_KeyboardLayoutManager.reloadKeyboardLayouts(Options.VoiceRecognitionOn);

        // Font
        Options.Font = prefs.getString("font", "TH Sarabun.ttf");
        Options.LatinBaseFontSize = TSwipeOptions.getStringInt(prefs, "latin_base_font_size", 60);
        Options.LatinAltFontSize = TSwipeOptions.getStringInt(prefs, "latin_alt_font_size", 40);
        Options.TH_BaseFontSize = TSwipeOptions.getStringInt(prefs, "th_base_font_size", 65);
        Options.TH_AltFontSize = TSwipeOptions.getStringInt(prefs, "th_alt_font_size", 40);
        Options.JA_KO_ZH_BaseFontSize = TSwipeOptions.getStringInt(prefs, "ja_ko_zh_base_font_size", 60);
        Options.JA_KO_ZH_AltFontSize = TSwipeOptions.getStringInt(prefs, "ja_ko_zh_alt_font_size", 40);
        Options.BaseHorizontalAlign = TSwipeOptions.getAlign(prefs.getString("base_horizontal_align", "CENTER"));
        Options.AltHorizontalAlign = TSwipeOptions.getAlign(prefs.getString("alt_horizontal_align", "CENTER"));
        Options.FontAlign = prefs.getBoolean("font_align", true);

        // Key preview
        Options.PreviewFilter = prefs.getBoolean("preview_filter", false);
        Options.PreviewFilterColor = prefs.getInt("preview_filter_color", Color.rgb(149, 207, 255));
        Options.PreviewTextColor = prefs.getInt("preview_text_color", Color.BLACK);

        // Apply the preview color filter
        if (Options.PreviewFilter) {
            // A theme may have no key preview background, so the filter is skipped when it is
            // null. MULTIPLY scales each channel of the drawable by the filter color, e.g. white
            // becomes exactly the filter color.
            if (Theme.KeyPreviewBg != null) {
                Theme.KeyPreviewBg.setColorFilter(Options.PreviewFilterColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        // Typed character
        Options.TypedCharOn = prefs.getBoolean("typed_char_on", true);
        Options.TypedCharColor = prefs.getInt("typed_char_color", Color.rgb(100, 190, 15));

        // Drawing
        Options.DrawGradientBackground = prefs.getBoolean("draw_gradient_background", true);
        Options.DrawButtonOnKeyPress = prefs.getBoolean("draw_button_on_key_press", true);

        // Keyboard size, color and fonts
        boolean blrequestReinitInterface = false;
        Options.PortraitENNoAltChar = prefs.getBoolean("portrait_latin_no_alt_char", false);
        // Defaults are 45 for portrait and 65 for landscape; the value is read as a string
        // preference and converted to int by getStringInt.
        int nTemp = TSwipeOptions.getStringInt(prefs, "portrait_height", 45);
        if (nTemp != Options.PortraitHeight) {
            Options.PortraitHeight = nTemp;
            blrequestReinitInterface = true;
        }

        nTemp = TSwipeOptions.getStringInt(prefs, "portrait_shorten_width", 0);
        if (nTemp != Options.PortraitShortenWidth) {
            Options.PortraitShortenWidth = nTemp;
            blrequestReinitInterface = true;
        }

        Options.PortraitFullscreen = prefs.getBoolean("portrait_fullscreen", false);
        Options.PortraitFullscreenShortenHeight = TSwipeOptions.getStringInt(prefs, "portrait_fullscreen_shorten_height", 0);
        Options.PortraitCustomColor = prefs.getBoolean("portrait_custom_color", false);
        Options.PortraitBgColor1 = prefs.getInt("portrait_bg_color1", Color.WHITE);
        Options.PortraitBgColor2 = prefs.getInt("portrait_bg_color2", Color.WHITE);
        Options.PortraitBgOrientation = TSwipeOptions.getGradientOrientation(prefs.getString("portrait_bg_orientation", ""));
        Options.PortraitLangTextColor1 = prefs.getInt("portrait_lang_text_color1", Color.rgb(140, 220, 255));
        Options.PortraitLangTextColor2 = prefs.getInt("portrait_lang_text_color2", Color.BLACK);
        Options.PortraitLangShadow = prefs.getBoolean("portrait_lang_shadow", true);
        Options.PortraitLangShadowColor = prefs.getInt("portrait_lang_shadow_color", Color.rgb(0, 190, 255));
        Options.PortraitAltCharColor = prefs.getInt("portrait_alt_char_color", Color.BLACK);
        Options.PortraitAltCharShadow = prefs.getBoolean("portrait_alt_char_shadow", false);
        Options.PortraitAltCharShadowColor = prefs.getInt("portrait_alt_char_shadow_color", Color.BLACK);
        Options.PortraitBaseCharColor1 = prefs.getInt("portrait_base_char_color1", Color.BLACK);
        Options.PortraitBaseCharColor2 = prefs.getInt("portrait_base_char_color2", Color.WHITE);
        Options.PortraitBaseCharShadow = prefs.getBoolean("portrait_base_char_shadow", false);
        Options.PortraitBaseCharShadowColor = prefs.getInt("portrait_base_char_shadow_color", Color.BLACK);
        Options.PortraitSpecialAltCharColor = prefs.getInt("portrait_special_alt_char_color", Color.BLACK);
        Options.PortraitSpecialAltCharShadow = prefs.getBoolean("portrait_special_alt_char_shadow", false);
        Options.PortraitSpecialAltCharShadowColor = prefs.getInt("portrait_special_alt_char_shadow_color", Color.BLACK);
        Options.PortraitSpecialBaseCharColor1 = prefs.getInt("portrait_special_base_char_color1", Color.WHITE);
        Options.PortraitSpecialBaseCharColor2 = prefs.getInt("portrait_special_base_char_color2", Color.BLACK);
        Options.PortraitSpecialBaseCharShadow = prefs.getBoolean("portrait_special_base_char_shadow", false);
        Options.PortraitSpecialBaseCharShadowColor = prefs.getInt("portrait_special_base_char_shadow_color", Color.BLACK);

        Options.PortraitBackground = prefs.getBoolean("portrait_background", false);
        Options.PortraitBackgroundResize = prefs.getBoolean("portrait_background_resize", true);
        Options.PortraitBackgroundKeepAspectRatio = prefs.getBoolean("portrait_background_keep_aspect_ratio", true);
        Options.PortraitBackgroundImage = prefs.getString("portrait_background_image", "");
        Options.PortraitOverlay = prefs.getBoolean("portrait_overlay", false);
        Options.PortraitOverlayResize = prefs.getBoolean("portrait_overlay_resize", true);
        Options.PortraitOverlayKeepAspectRatio = prefs.getBoolean("portrait_overlay_keep_aspect_ratio", true);
        Options.PortraitOverlayImage = prefs.getString("portrait_overlay_image", "");

        Options.PortraitWindowBgColor1 = prefs.getInt("portrait_window_bg_color1", Color.WHITE);
        Options.PortraitWindowBgColor2 = prefs.getInt("portrait_window_bg_color2", Color.WHITE);
        Options.PortraitWindowBgOrientation = TSwipeOptions.getGradientOrientation(prefs.getString("portrait_window_bg_orientation", ""));
        Options.PortraitWindowWallpaper = prefs.getBoolean("portrait_window_wallpaper", false);
        Options.PortraitWindowWallpaperResize = prefs.getBoolean("portrait_window_wallpaper_resize", true);
        Options.PortraitWindowWallpaperKeepAspectRatio = prefs.getBoolean("portrait_window_wallpaper_keep_aspect_ratio", true);
        Options.PortraitWindowWallpaperImage = prefs.getString("portrait_window_wallpaper_image", "");

        Options.PortraitWindow = prefs.getBoolean("portrait_window", false);
        Options.PortraitFloatingWindow = prefs.getBoolean("portrait_floating_window", true);

        Options.LandscapeENNoAltChar = prefs.getBoolean("landscape_latin_no_alt_char", false);
        nTemp = TSwipeOptions.getStringInt(prefs, "landscape_height", 65);
        if (nTemp != Options.LandscapeHeight) {
            Options.LandscapeHeight = nTemp;
            blrequestReinitInterface = true;
        }

        nTemp = TSwipeOptions.getStringInt(prefs, "landscape_shorten_width", 0);
        if (nTemp != Options.LandscapeShortenWidth) {
            Options.LandscapeShortenWidth = nTemp;
            blrequestReinitInterface = true;
        }

        Options.LandscapeFullscreen = prefs.getBoolean("landscape_fullscreen", true);
        Options.LandscapeFullscreenShortenHeight = TSwipeOptions.getStringInt(prefs, "landscape_fullscreen_shorten_height", 0);
        Options.LandscapeCustomColor = prefs.getBoolean("landscape_custom_color", false);
        Options.LandscapeBgColor1 = prefs.getInt("landscape_bg_color1", Color.WHITE);
        Options.LandscapeBgColor2 = prefs.getInt("landscape_bg_color2", Color.WHITE);
        Options.LandscapeBgOrientation = TSwipeOptions.getGradientOrientation(prefs.getString("landscape_bg_orientation", ""));
        Options.LandscapeLangTextColor1 = prefs.getInt("landscape_lang_text_color1", Color.rgb(140, 220, 255));
        Options.LandscapeLangTextColor2 = prefs.getInt("landscape_lang_text_color2", Color.BLACK);
        Options.LandscapeLangShadow = prefs.getBoolean("landscape_lang_shadow", true);
        Options.LandscapeLangShadowColor = prefs.getInt("landscape_lang_shadow_color", Color.rgb(0, 190, 255));
        Options.LandscapeAltCharColor = prefs.getInt("landscape_alt_char_color", Color.BLACK);
        Options.LandscapeAltCharShadow = prefs.getBoolean("landscape_alt_char_shadow", false);
        Options.LandscapeAltCharShadowColor = prefs.getInt("landscape_alt_char_shadow_color", Color.BLACK);
        Options.LandscapeBaseCharColor1 = prefs.getInt("landscape_base_char_color1", Color.BLACK);
        Options.LandscapeBaseCharColor2 = prefs.getInt("landscape_base_char_color2", Color.WHITE);
        Options.LandscapeBaseCharShadow = prefs.getBoolean("landscape_base_char_shadow", false);
        Options.LandscapeBaseCharShadowColor = prefs.getInt("landscape_base_char_shadow_color", Color.BLACK);
        Options.LandscapeSpecialAltCharColor = prefs.getInt("landscape_special_alt_char_color", Color.BLACK);
        Options.LandscapeSpecialAltCharShadow = prefs.getBoolean("landscape_special_alt_char_shadow", false);
        Options.LandscapeSpecialAltCharShadowColor = prefs.getInt("landscape_special_alt_char_shadow_color", Color.BLACK);
        Options.LandscapeSpecialBaseCharColor1 = prefs.getInt("landscape_special_base_char_color1", Color.WHITE);
        Options.LandscapeSpecialBaseCharColor2 = prefs.getInt("landscape_special_base_char_color2", Color.BLACK);
        Options.LandscapeSpecialBaseCharShadow = prefs.getBoolean("landscape_special_base_char_shadow", false);
        Options.LandscapeSpecialBaseCharShadowColor = prefs.getInt("landscape_special_base_char_shadow_color", Color.BLACK);

        Options.LandscapeBackground = prefs.getBoolean("landscape_background", false);
        Options.LandscapeBackgroundResize = prefs.getBoolean("landscape_background_resize", true);
        Options.LandscapeBackgroundKeepAspectRatio = prefs.getBoolean("landscape_background_keep_aspect_ratio", true);
        Options.LandscapeBackgroundImage = prefs.getString("landscape_background_image", "");
        Options.LandscapeOverlay = prefs.getBoolean("landscape_overlay", false);
        Options.LandscapeOverlayResize = prefs.getBoolean("landscape_overlay_resize", true);
        Options.LandscapeOverlayKeepAspectRatio = prefs.getBoolean("landscape_overlay_keep_aspect_ratio", true);
        Options.LandscapeOverlayImage = prefs.getString("landscape_overlay_image", "");

        Options.LandscapeWindowBgColor1 = prefs.getInt("landscape_window_bg_color1", Color.WHITE);
        Options.LandscapeWindowBgColor2 = prefs.getInt("landscape_window_bg_color2", Color.WHITE);
        Options.LandscapeWindowBgOrientation = TSwipeOptions.getGradientOrientation(prefs.getString("landscape_window_bg_orientation", ""));
        Options.LandscapeWindowWallpaper = prefs.getBoolean("landscape_window_wallpaper", false);
        Options.LandscapeWindowWallpaperResize = prefs.getBoolean("landscape_window_wallpaper_resize", true);
        Options.LandscapeWindowWallpaperKeepAspectRatio = prefs.getBoolean("landscape_window_wallpaper_keep_aspect_ratio", true);
        Options.LandscapeWindowWallpaperImage = prefs.getString("landscape_window_wallpaper_image", "");

        Options.LandscapeWindow = prefs.getBoolean("landscape_window", false);
        Options.LandscapeFloatingWindow = prefs.getBoolean("landscape_floating_window", true);

        // Suggestions
        float fTemp = TSwipeOptions.getStringFloat(prefs, "suggestions_bar_height", 6.5f);
        // Exact float compare against the previous height, so the bar is rebuilt only when the
        // stored value actually differs, such as 6.5 changing to 7.0. The new view replaces the
        // IME candidates view, and the window copy is rebuilt only in floating window mode.
        if (fTemp != Options.SuggestionsBarHeight) {
            Options.SuggestionsBarHeight = fTemp;
            // Recreate the suggestions bar
            m_SuggestionsBarView = new SuggestionsView(this);
            // The bar is created at the full screen width with 0 as the second size, while the
            // window copy below takes the floating window's width instead.
            m_SuggestionsBarView.initView(this, UIMetrics.ScreenWidth, 0);
            setCandidatesView(m_SuggestionsBarView);
            if (m_blWindowMode && m_blFloatingWindowMode) {
                // Recreate the suggestions window
                m_SuggestionsWindowView = new SuggestionsView(this);
                // The window copy of the bar matches the floating window's current width rather
                // than the screen width.
                m_SuggestionsWindowView.initView(this, m_KeyboardWindow.getWidth(), 0);
                m_SuggestionsWindowView.setFont(Options.getTypeFace());
                m_SuggestionsWindowView.setVisibility(View.INVISIBLE);

                // Add the suggestions view to the window layout again
                m_KeyboardWindowLayout.removeAllViews();
                m_KeyboardWindowLayout.addView(m_SuggestionsWindowView);
                m_KeyboardWindowLayout.addView(m_KeyboardViewEx);
            }
        }

        boolean blTemp = prefs.getBoolean("suggestions_bar_dock_to_window", true);
        // Visibility is touched only when the dock flag changes, and only in floating window mode
        // where m_SuggestionsWindowView and m_KeyboardWindowLayout are expected to exist. GONE
        // also frees the view's layout space, unlike INVISIBLE.
        if (blTemp != Options.SuggestionsBarDockToWindow) {
            Options.SuggestionsBarDockToWindow = blTemp;
            // Show/Hide the suggestions window
            if (m_blWindowMode && m_blFloatingWindowMode) {
                if (Options.SuggestionsBarDockToWindow) {
                    m_SuggestionsWindowView.setVisibility(View.VISIBLE);
                } else {
                    m_SuggestionsWindowView.setVisibility(View.GONE);
                }
            }
        }

        Options.SuggestionsBarBgColor = prefs.getInt("suggestions_bar_bg_color", Color.BLACK);
        Options.SuggestionsBarTypingColor = prefs.getInt("suggestions_bar_typing_color", Color.rgb(255, 170, 0));
        Options.SuggestionsBarTextColor = prefs.getInt("suggestions_bar_text_color", Color.WHITE);
        Options.SuggestionsBarFastWordColor = prefs.getInt("suggestions_bar_fast_word_color", Color.rgb(0, 200, 255));
        Options.SuggestionsBarTransformWordColor = prefs.getInt("suggestions_bar_transform_word_color", Color.rgb(147, 213, 0));
        Options.SuggestionsBarEmotionColor = prefs.getInt("suggestions_bar_emotion_color", Color.rgb(255, 220, 0));
        Options.SuggestionsBarSymbolColor = prefs.getInt("suggestions_bar_symbol_color", Color.rgb(255, 220, 0));
        Options.SuggestionsBarMathSymbolColor = prefs.getInt("suggestions_bar_math_symbol_color", Color.rgb(255, 220, 0));

        // Fast messages
        Options.FastMessageLineHeight = TSwipeOptions.getStringFloat(prefs, "fast_message_line_height", 6.0f);
        Options.FastMessageBgColor = prefs.getInt("fast_message_bg_color", Color.BLACK);
        Options.FastMessageBulletColor = prefs.getInt("fast_message_bullet_color", Color.rgb(255, 170, 0));
        Options.FastMessageTextColor = prefs.getInt("fast_message_text_color", Color.WHITE);

        // Miscellaneous
        Options.WindowBorderColor = prefs.getInt("window_border_color", Color.BLACK);
        Options.WindowGripLeft = prefs.getBoolean("window_grip_left", false);
        Options.WindowGripLineColor = prefs.getInt("window_grip_line_color", Color.rgb(100, 100, 100));
        Options.WindowGripWidthMM = TSwipeOptions.getStringFloat(prefs, "window_grip_width", 6.0f);
        Options.MultiTapSpeed = TSwipeOptions.getStringInt(prefs, "multi_tap_speed", 0);
        Options.PreviewRangeMM = TSwipeOptions.getStringFloat(prefs, "preview_on_key_press_range", 4.0f);
        // Pixel range from the millimetre setting, truncated; with the default of 4 mm and 7.9
        // pixels per mm this gives 31.
        Options.PreviewRange = (int) (UIMetrics.getHeightPerMM(Options.PreviewRangeMM));
        Options.PreviewOnPassword = prefs.getBoolean("preview_on_password", true);
        Options.SecondLevelDelay = TSwipeOptions.getStringInt(prefs, "second_level_delay", 500);
        Options.PopupPadDelay = TSwipeOptions.getStringInt(prefs, "popup_pad_delay", 700);
        Options.VibrationDuration = TSwipeOptions.getStringInt(prefs, "vibrate_on_key_press_duration", 0);
        Options.Vibration2ndLevelDuration = TSwipeOptions.getStringInt(prefs, "vibrate_on_second_level_duration", 0);
        // Reset to default if the value > 10
        if (Options.PreviewRangeMM > 10f) Options.PreviewRangeMM = 4f;

        // Load the sound effects if the volume > 0, unload them otherwise
        nTemp = TSwipeOptions.getStringInt(prefs, "sound_on_key_press_volume", 0);
        // Sound effects are loaded or unloaded only when the volume changes. If either call
        // throws, the volume is stored as 0, so a later call with a stored volume above 0 differs
        // again and retries the load.
        if (nTemp != Options.SoundVolume) {
            try {
                if (nTemp > 0) {
                    m_AudioManager.loadSoundEffects();
                } else {
                    m_AudioManager.unloadSoundEffects();
                }
            } catch (Exception e) {
                // Loading the sound effects has failed
                nTemp = 0;
            }
            Options.SoundVolume = nTemp;
        }

        Options.EnterForNewline = prefs.getBoolean("enter_for_newline", false);
        Options.DeleteByWord = prefs.getBoolean("delete_by_word", false);
        Options.CapsMode = prefs.getBoolean("caps_mode", false);
        Options.ShiftToCaps = prefs.getBoolean("shift_to_caps", true);
        Options.AutoCaps = prefs.getBoolean("auto_caps", true);
        Options.AutoCapsOnTyping = prefs.getBoolean("auto_caps_on_typing", false);
        Options.AutoSpace = prefs.getBoolean("auto_space", true);
        Options.AutoSpaceAfterPeriod = prefs.getBoolean("auto_space_after_period", true);
        Options.TurnOffAutoSpace = prefs.getBoolean("turn_off_auto_space", true);
        Options.DoubleSpaceOnNewSentence = prefs.getBoolean("double_space_on_new_sentence", false);
        Options.DoubleSpaceToPeriod = prefs.getBoolean("double_space_to_period", true);
        Options.BaseCharOn = prefs.getBoolean("base_char_on", false);
        Options.SuggestionsOn = prefs.getBoolean("suggestions_on", true);
        Options.SuggestWordsAtCursor = prefs.getBoolean("suggest_words_at_cursor", false);
        Options.AutoSelectSuggestion = prefs.getBoolean("auto_select_suggestion", false);
        Options.AlwaysShowSuggestions = prefs.getBoolean("always_show_suggestions", true);
        Options.IncreaseWordFrequency = TSwipeOptions.getStringInt(prefs, "increase_word_frequency", 1000);
        Options.OpenWnnOn = prefs.getBoolean("openwnn_on", true);
        Options.ShowNextLanguage = prefs.getBoolean("show_next_language", false);
        Options.FastWordOn = prefs.getBoolean("fastword_on", true);
        Options.EmotionOn = prefs.getBoolean("emotion_on", true);
        Options.MathSymbolOn = prefs.getBoolean("math_symbol_on", false);

        // Swipe
        Options.SwipeOn = prefs.getBoolean("swipe_on", true);
        Options.SwipePortraitOn = prefs.getBoolean("swipe_portrait_on", true);
        Options.SwipeLandscapeOn = prefs.getBoolean("swipe_landscape_on", true);
        Options.SwipeBaseOnFrequency = prefs.getBoolean("swipe_base_on_frequency", true);
        Options.SwipeUseWithPassword = prefs.getBoolean("swipe_use_with_password", false);
        Options.SwipeLoadContacts = prefs.getBoolean("swipe_load_contacts", false);

        Options.SwipePreviewType = TSwipeOptions.getSwipePreviewType(prefs.getString("swipe_preview_type", "none"));
        Options.SwipePreviewRangeMM = TSwipeOptions.getStringFloat(prefs, "swipe_preview_range", 0.0f);
        // A range of 0 mm, the default, gives 0 pixels.
        Options.SwipePreviewRange = (int) (UIMetrics.getHeightPerMM(Options.SwipePreviewRangeMM));
        Options.SwipePreviewWordHeightMM = TSwipeOptions.getStringFloat(prefs, "swipe_preview_word_height", 6.0f);
        Options.SwipePreviewWordHeight = (int) (UIMetrics.getHeightPerMM(Options.SwipePreviewWordHeightMM));
        Options.SwipePreviewWordColor = prefs.getInt("swipe_preview_word_color", Color.WHITE);

        Options.SwipeCharColor = prefs.getInt("swipe_char_color", Color.RED);
        Options.SwipeLineColor1 = prefs.getInt("swipe_line_color1", Color.argb(255, 255, 140, 0));
        Options.SwipeLineColor2 = prefs.getInt("swipe_line_color2", Color.RED);
        Options.SwipeLineOpacity = TSwipeOptions.getStringInt(prefs, "swipe_line_opacity", 255);
        Options.SwipeLineStyle = TSwipeOptions.getSwipeLineStyle(prefs.getString("swipe_line_style", "smooth"));
        Options.SwipeLineGlowRadiusMM = TSwipeOptions.getStringFloat(prefs, "swipe_line_glow_radius", 0.5f);
        Options.SwipeLineGlowRadius = (int) UIMetrics.getWidthPerMM(Options.SwipeLineGlowRadiusMM);
        Options.SwipeLineGlowOpacity = TSwipeOptions.getStringInt(prefs, "swipe_line_glow_opacity", 255);
        Options.SwipeLineWeight = TSwipeOptions.getStringFloat(prefs, "swipe_line_weight", 0.7f);
        // The stored weight is a width in millimetres. Truncation can drop thin lines to 0 or 1
        // pixel: a conversion result of 1.4 gives 1, which the clamp below raises to 2.
        Options.SwipeLineWidth = (int) UIMetrics.getWidthPerMM(Options.SwipeLineWeight);
        // At least 2 pixels
        if (Options.SwipeLineWidth < 2) Options.SwipeLineWidth = 2;

        Options.SwipeLineLength = TSwipeOptions.getStringInt(prefs, "swipe_line_length", 2);

        // Init loading contacts
        m_DatabaseManager.initLoadContacts(Options.SwipeLoadContacts);

        Options.SwipePreventDelay = TSwipeOptions.getStringInt(prefs, "swipe_prevent_delay", 200);
        Options.SwipeDrawLoop = prefs.getBoolean("swipe_draw_loop", true);
        Options.SwipeLoopSensitive = TSwipeOptions.getStringInt(prefs, "loop_sensitive", 14);
        Options.ProxLevel = TSwipeOptions.getStringInt(prefs, "proximity_level", 3);

        // Hardware keyboard
        Options.HwLayout = prefs.getString("hw_keyboard_layout", "");
        Options.HwTypingMethod = TSwipeOptions.getStringInt(prefs, "hw_keyboard_typing_method", 0);
        Options.HwSequenceTimeout = TSwipeOptions.getStringInt(prefs, "hw_sequence_timeout", 1000);
        Options.HwVibrationDuration = TSwipeOptions.getStringInt(prefs, "hw_vibrate_after_sequence_finished_duration", 30);

        String sHwModifierKey = prefs.getString("hw_keyboard_language_key", "ALT+SPACE");
        Options.HwLanguageModifierKeyCode = TSwipeOptions.getModifierKey(sHwModifierKey);
        Options.HwLanguageKeyCode = TSwipeOptions.getKey(sHwModifierKey);
        // When neither the modifier nor the key part of the stored combination yields a code, both
        // fall back to fixed codes so the language switch always has a binding.
        if ((Options.HwLanguageModifierKeyCode == 0) && (Options.HwLanguageKeyCode == 0)) {
            Options.HwLanguageModifierKeyCode = -112;
            Options.HwLanguageKeyCode = -111;
        }

        sHwModifierKey = prefs.getString("hw_keyboard_preview_key", "ALT+SHIFT");
        Options.HwPreviewModifierKeyCode = TSwipeOptions.getModifierKey(sHwModifierKey);
        Options.HwPreviewKeyCode = TSwipeOptions.getKey(sHwModifierKey);
        if ((Options.HwLanguageModifierKeyCode == 0) && (Options.HwLanguageKeyCode == 0)) {
            Options.HwLanguageModifierKeyCode = -112;
            Options.HwLanguageKeyCode = KeyEvent.KEYCODE_SPACE;
        }

        sHwModifierKey = prefs.getString("hw_keyboard_symbol_key", "DISABLE+SYMBOL");
        Options.HwSymbolModifierKeyCode = TSwipeOptions.getModifierKey(sHwModifierKey);
        Options.HwSymbolKeyCode = TSwipeOptions.getKey(sHwModifierKey);
        if ((Options.HwLanguageModifierKeyCode == 0) && (Options.HwLanguageKeyCode == 0)) {
            Options.HwLanguageModifierKeyCode = 0;
            Options.HwLanguageKeyCode = KeyEvent.KEYCODE_SYM;
        }

        Options.HwPreviewWidth = TSwipeOptions.getStringFloat(prefs, "hw_keyboard_preview_width", 0.5f);
        Options.HwPreviewGravity = TSwipeOptions.getStringInt(prefs, "hw_keyboard_preview_gravity", 8);
        Options.HwSuggestionsOn = prefs.getBoolean("hw_suggestions_on", true);
        Options.HwLeftKeyDeleteOn = prefs.getBoolean("hw_left_key_delete_on", false);
        Options.HwShowKeyCode = prefs.getBoolean("hw_keyboard_show_key_code", false);

        // Must follow the read of HwLayout above, since the add-on loads whatever layout name is
        // stored there (empty when the key is absent).
        m_HardwareKeyboardAddon.loadLayout(Options.HwLayout);

        // Applications
        Options.AppCalculator = prefs.getString("app_calculator", "");
        Options.AppCalendar = prefs.getString("app_calendar", "");
        Options.AppCamera = prefs.getString("app_camera", "");
        Options.AppContacts = prefs.getString("app_contacts", "");
        Options.AppEnvelope = prefs.getString("app_envelope", "");
        Options.AppExplorer = prefs.getString("app_explorer", "");
        Options.AppGallery = prefs.getString("app_gallery", "");
        Options.AppMusic = prefs.getString("app_music", "");
        Options.AppVideo = prefs.getString("app_video", "");

        // Left/Right border
        Options.LeftBorderWidthMM = TSwipeOptions.getStringFloat(prefs, "left_border_width", 0.0f);
        Options.RightBorderWidthMM = TSwipeOptions.getStringFloat(prefs, "right_border_width", 0.0f);
        // Borders default to 0 mm and so to 0 pixels; truncation means widths under one pixel also
        // become 0.
        Options.LeftBorderWidth = (int) UIMetrics.getWidthPerMM(Options.LeftBorderWidthMM);
        Options.RightBorderWidth = (int) UIMetrics.getWidthPerMM(Options.RightBorderWidthMM);

        // Debug
        Options.InputClassNullAsText = prefs.getBoolean("input_class_null_as_text", false);
        Options.DebugOn = prefs.getBoolean("debug_on", false);
        Options.HwAccelerationOn = prefs.getBoolean("hw_acceleration_on", false);
        Options.FixThai = prefs.getBoolean("fix_thai", false);
        Options.DbInternalStorage = prefs.getBoolean("db_internal_storage", false);
        Options.AutoBackupRestore = prefs.getBoolean("auto_backup_restore", false);

        // Update the options
        Options.onInitInterface();

        // The null-as-text debug option is pushed to the editor info helper each time settings
        // load, so toggling it applies without a restart.
        m_EditorInfoEx.setNullAsText(Options.InputClassNullAsText);

        // Reinit all the views to apply the changes
        if (blrequestReinitInterface) {
            // Rebuilds all views with the new sizes. It runs after Options.onInitInterface so the
            // views are created from updated options.
            onInitializeInterface();
        }

        // Apply DB storage
        Native.dbSetStorage(Options.DbInternalStorage);
        m_DatabaseManager.setStorage();

        // Update the suggestions and fast messages view
        if (m_SuggestionsView != null) m_SuggestionsView.setFont(Options.getTypeFace());
        if (m_SuggestionsBarView != null) m_SuggestionsBarView.setFont(Options.getTypeFace());
        if (m_SuggestionsWindowView != null) m_SuggestionsWindowView.setFont(Options.getTypeFace());
        if (m_FastMessagesView != null) m_FastMessagesView.setFont(Options.getTypeFace());

        // The layouts were reloaded earlier in this method, so the current layout is set again to
        // take them up.
        setKeyboard(m_KeyboardLayoutManager.getKeyboardLayout());

        // Window mode is refreshed only while the input view is visible. If the settings no longer
        // call for window mode, it is switched off whether or not the view is shown.
        if (isEnterWindowMode()) {
            if (isInputViewShown()) {
                // Refresh the window mode
                enableWindowMode();
            }
        } else {
            disableWindowMode();
        }

        // Apply the window opacity
        loadWindowOpacity(0);
    }
}
