/*
 * Holds the keyboard's settings as public fields and turns them into what the drawing code uses.
 * Two parallel sets of Portrait* and Landscape* values exist; onInitInterface picks one set from
 * the UIMetrics screen size and copies it into the active fields, such as BgColor1 and
 * AltCharColor. It then rebuilds the two background gradients and the swipe-line blur filter from
 * those values. Static helpers turn stored preference strings into ints, floats, key codes,
 * enum-like indexes, Gravity flags and gradient orientations. getTypeFace turns the Font name into
 * a Typeface and caches the result, and it needs SetContext to have been called before it can load
 * asset or package fonts.
 */
package com.lantarix.android.tswipepro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.BlurMaskFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.view.Gravity;

import com.lantarix.android.tswipepro.ui.UIMetrics;

import java.io.File;

public class TSwipeOptions {
    /**
     * Set only by onRegistered and never cleared in this class; once true, every later
     * onInitInterface calls onRegistered again so CustomColor is restored after the orientation
     * switch resets it to false.
     */
    private boolean m_blRegistered = false;
    /**
     * Orientation chosen by the most recent onInitInterface; onRegistered reads it to pick
     * PortraitCustomColor or LandscapeCustomColor. Before the first onInitInterface it is true, so
     * an early onRegistered uses the portrait flag.
     */
    private boolean m_isPortrait = true;
    /**
     * Font name that produced m_TypeFace; getTypeFace compares Font against it to skip reloading,
     * and an empty string means the default typeface is cached.
     */
    private String  m_Font = "";
    private Typeface m_TypeFace = Typeface.DEFAULT;
    public String  ThemeName;
    public int     GoThemesKeyPadding;
    public float   GoThemesKeyPaddingMM;
    public boolean DrawButtonOnKeyPress;
    public boolean DrawGradientBackground;
    public int     VersionCode;

    public boolean ShiftToCaps;
    public boolean FixThai;
    public boolean SuggestionsOn;
    public float   SuggestionsBarHeight;
    public int     BaseHorizontalAlign;
    public int     AltHorizontalAlign;
    public String  Font;
    public boolean FontAlign;
    public boolean PreviewOnPassword;
    public boolean CapsMode;
    /**
     * Derived in onInitInterface from SwipeLineGlowRadius; it is null whenever the radius is zero
     * or negative.
     */
    public BlurMaskFilter SwipeLineGlowMaskFilter;
    public boolean PreviewFilter;
    public int     PreviewFilterColor;
    public int     PreviewTextColor;
    private Context m_Context;

    /**
     * Reset to false by every onInitInterface and set to the per-orientation flag only through
     * onRegistered, so it stays false until registration.
     */
    public boolean CustomColor;
    /**
     * The active appearance fields from here to LatinNoAltChar are overwritten on each
     * onInitInterface from their Portrait or Landscape counterparts; TypedCharColor, TypedCharOn,
     * SwipeCharColor and BaseCharOn are not copied and keep whatever value they were given.
     */
    public int     BgColor1;
    public int     BgColor2;
    public GradientDrawable.Orientation BgOrientation;
    public int     LangTextColor1;
    public int     LangTextColor2;
    public boolean LangShadow;
    public int     LangShadowColor;
    public int     TypedCharColor;
    public boolean TypedCharOn;
    public int     SwipeCharColor;
    public int     AltCharColor;
    public boolean AltCharShadow;
    public int     AltCharShadowColor;
    public int     BaseCharColor1;
    public int     BaseCharColor2;
    public boolean BaseCharOn;
    public boolean BaseCharShadow;
    public int     BaseCharShadowColor;
    public int     SpecialAltCharColor;
    public boolean SpecialAltCharShadow;
    public int     SpecialAltCharShadowColor;
    public int     SpecialBaseCharColor1;
    public int     SpecialBaseCharColor2;
    public boolean SpecialBaseCharShadow;
    public int     SpecialBaseCharShadowColor;
    public boolean LatinNoAltChar;

    /**
     * Landscape source values, read only by the landscape branch of onInitInterface; changing them
     * has no visible effect until onInitInterface runs again.
     */
    public boolean LandscapeENNoAltChar;
    public int     LandscapeBgColor1;
    public int     LandscapeBgColor2;
    public GradientDrawable.Orientation LandscapeBgOrientation;
    public int     LandscapeLangTextColor1;
    public int     LandscapeLangTextColor2;
    public boolean LandscapeLangShadow;
    public int     LandscapeLangShadowColor;
    public int     LandscapeAltCharColor;
    public boolean LandscapeAltCharShadow;
    public int     LandscapeAltCharShadowColor;
    public int     LandscapeBaseCharColor1;
    public int     LandscapeBaseCharColor2;
    public boolean LandscapeBaseCharShadow;
    public int     LandscapeBaseCharShadowColor;
    public int     LandscapeSpecialAltCharColor;
    public boolean LandscapeSpecialAltCharShadow;
    public int     LandscapeSpecialAltCharShadowColor;
    public int     LandscapeSpecialBaseCharColor1;
    public int     LandscapeSpecialBaseCharColor2;
    public boolean LandscapeSpecialBaseCharShadow;
    public int     LandscapeSpecialBaseCharShadowColor;
    public int     LandscapeWindowBgColor1;
    public int     LandscapeWindowBgColor2;
    public GradientDrawable.Orientation LandscapeWindowBgOrientation;
    /**
     * Portrait source values, read only by the portrait branch of onInitInterface;
     * PortraitCustomColor is the exception and is read by onRegistered instead.
     */
    public boolean PortraitCustomColor;
    public int     PortraitBgColor1;
    public int     PortraitBgColor2;
    public GradientDrawable.Orientation PortraitBgOrientation;
    public int     PortraitLangTextColor1;
    public int     PortraitLangTextColor2;
    public boolean PortraitLangShadow;
    public int     PortraitLangShadowColor;
    public int     PortraitAltCharColor;
    public boolean PortraitAltCharShadow;
    public int     PortraitAltCharShadowColor;
    public int     PortraitBaseCharColor1;
    public int     PortraitBaseCharColor2;
    public boolean PortraitBaseCharShadow;
    public int     PortraitBaseCharShadowColor;
    public boolean PortraitENNoAltChar;
    public int     PortraitSpecialAltCharColor;
    public boolean PortraitSpecialAltCharShadow;
    public int     PortraitSpecialAltCharShadowColor;
    public int     PortraitSpecialBaseCharColor1;
    public int     PortraitSpecialBaseCharColor2;
    public boolean PortraitSpecialBaseCharShadow;
    public int     PortraitSpecialBaseCharShadowColor;
    public int     PortraitWindowBgColor1;
    public int     PortraitWindowBgColor2;
    public GradientDrawable.Orientation PortraitWindowBgOrientation;
    /**
     * Read by onRegistered when the last onInitInterface chose landscape.
     */
    public boolean LandscapeCustomColor;
    /**
     * Active window flags, overwritten by onInitInterface from PortraitWindow/LandscapeWindow and
     * PortraitFloatingWindow/LandscapeFloatingWindow.
     */
    public boolean Window;
    /**
     * Both gradients are new objects on each onInitInterface, so a reference kept from an earlier
     * call still holds the old colors and orientation.
     */
    public GradientDrawable WindowBgGradient;
    public GradientDrawable BgGradient = null;
    /**
     * Overwritten by onInitInterface from the Portrait or Landscape window background values and
     * then used to build WindowBgGradient.
     */
    public int     WindowBgColor1;
    public int     WindowBgColor2;
    public GradientDrawable.Orientation WindowBgOrientation;
    public int     WindowKeyboardOpacity;
    public boolean WindowGripLeft;
    public float   WindowGripWidthMM;
    public int     WindowBorderColor;
    public int     WindowBorderOpacity;
    public int     WindowGripLineColor;
    public int     SuggestionsBarBgColor;
    public int     SuggestionsBarTextColor;
    public int     SuggestionsBarSymbolColor;
    public int     SuggestionsBarEmotionColor;
    public int     SuggestionsBarMathSymbolColor;
    public int     SuggestionsBarTypingColor;
    public int     SuggestionsBarFastWordColor;
    public int     SuggestionsBarTransformWordColor;
    public boolean SwipeOn;
    public int     SwipeLoopSensitive;
    public boolean SwipeDrawLoop;
    /**
     * The constructor sets this to true, but onInitInterface replaces it with SwipePortraitOn or
     * SwipeLandscapeOn, so the constructor value only lasts until the first orientation pass.
     */
    public boolean SwipeAxisOn;
    public int     SwipePreviewType;
    public float   SwipePreviewRangeMM;
    public int     SwipePreviewRange;
    public float   PreviewRangeMM;
    public int     PreviewRange;
    public int     SwipePreviewWordColor;
    public float   SwipePreviewWordHeightMM;
    public int     SwipePreviewWordHeight;
    public int     LeftBorderWidth;
    public float   LeftBorderWidthMM;
    public int     RightBorderWidth;
    public float   RightBorderWidthMM;
    public int     MultiTapSpeed;
    public int     Vibration2ndLevelDuration;
    public int     PopupPadDelay;
    public int     SecondLevelDelay;
    public boolean SwipeUseWithPassword;
    public int     SwipePreventDelay;
    public int     SwipeLineStyle;
    public int     SwipeLineColor1;
    public int     SwipeLineColor2;
    public int     SwipeLineLength;
    public float   SwipeLineWeight;
    public int     SwipeLineWidth;
    public int     SwipeLineOpacity;
    /**
     * Any value above zero becomes the radius of the NORMAL blur filter built in onInitInterface;
     * zero or below leaves no filter.
     */
    public int     SwipeLineGlowRadius;
    public float   SwipeLineGlowRadiusMM;
    public int     SwipeLineGlowOpacity;
    public boolean EnterForNewline;
    public boolean AutoSpace;
    public boolean AutoSpaceAfterPeriod;
    public boolean DoubleSpaceToPeriod;
    public boolean AutoCaps;
    public boolean AutoCapsOnTyping;
    public boolean VoiceInputOn;
    public boolean SuggestionsBarDockToWindow;
    public boolean ContinuousVoiceInput;
    public boolean DbInternalStorage;
    public boolean MathSymbolOn;
    public boolean OpenWnnOn;
    public boolean FastWordOn;
    public boolean EmotionOn;
    public boolean DoubleSpaceOnNewSentence;
    public boolean TurnOffAutoSpace;
    public boolean AutoBackupRestore;
    public boolean SuggestWordsAtCursor;
    public boolean AlwaysShowSuggestions;
    public boolean InputClassNullAsText;
    public boolean DeleteByWord;
    public boolean ShowNextLanguage;
    public boolean AutoSelectSuggestion;
    public boolean UseInternalVoiceInput;
    public int     SoundVolume;
    public int     VibrationDuration;
    public int     TH_BaseFontSize;
    public int     TH_AltFontSize;
    public int     LatinBaseFontSize;
    public int     LatinAltFontSize;
    public int     JA_KO_ZH_BaseFontSize;
    public int     JA_KO_ZH_AltFontSize;
    public int     PortraitHeight;
    public int     PortraitFullscreenShortenHeight;
    public int     PortraitShortenWidth;
    public boolean PortraitFullscreen;
    public boolean PortraitBackground;
    public String  PortraitBackgroundImage;
    public boolean PortraitBackgroundResize;
    public boolean PortraitBackgroundKeepAspectRatio;
    public boolean PortraitOverlay;
    public String  PortraitOverlayImage;
    public boolean PortraitOverlayResize;
    public boolean PortraitOverlayKeepAspectRatio;
    public boolean PortraitWindowWallpaper;
    public String  PortraitWindowWallpaperImage;
    public boolean PortraitWindowWallpaperResize;
    public boolean PortraitWindowWallpaperKeepAspectRatio;
    public boolean PortraitWindow;
    public boolean PortraitFloatingWindow;
    public boolean LandscapeWindow;
    public boolean LandscapeFloatingWindow;
    public boolean SwipePortraitOn;
    public boolean SwipeLandscapeOn;
    public int     LandscapeHeight;
    public int     LandscapeFullscreenShortenHeight;
    public int     LandscapeShortenWidth;
    public boolean LandscapeFullscreen;
    public boolean LandscapeBackground;
    public String  LandscapeBackgroundImage;
    public boolean LandscapeBackgroundResize;
    public boolean LandscapeBackgroundKeepAspectRatio;
    public boolean LandscapeOverlay;
    public String  LandscapeOverlayImage;
    public boolean LandscapeOverlayResize;
    public boolean LandscapeOverlayKeepAspectRatio;
    public boolean LandscapeWindowWallpaper;
    public String  LandscapeWindowWallpaperImage;
    public boolean LandscapeWindowWallpaperResize;
    public boolean LandscapeWindowWallpaperKeepAspectRatio;
    public boolean VoiceIntelligentOn;
    public boolean UseVoiceTouchCommand;
    public int     HwLanguageModifierKeyCode;
    public int     HwLanguageKeyCode;
    public int     HwSymbolModifierKeyCode;
    public int     HwSymbolKeyCode;
    public int     HwPreviewModifierKeyCode;
    public int     HwPreviewKeyCode;
    public int     HwSequenceTimeout;
    public int     HwVibrationDuration;
    public String  HwLayout;
    public int     HwTypingMethod;
    public float   HwPreviewWidth;
    /**
     * Stored as a position index; getGravity turns it into Gravity flags.
     */
    public int     HwPreviewGravity;
    public boolean ThaiHandwritingRecognitionOn;
    public int     ProxLevel;
    public int     IncreaseWordFrequency;
    public boolean SwipeBaseOnFrequency;
    public boolean DebugOn;
    public boolean FloatingWindow;
    public String  AppCalculator;
    public String  AppCalendar;
    public String  AppContacts;
    public String  AppEnvelope;
    public String  AppExplorer;
    public String  AppCamera;
    public String  AppVideo;
    public String  AppGallery;
    public String  AppMusic;
    public boolean HwSuggestionsOn;
    public boolean HwLeftKeyDeleteOn;
    public boolean HwShowKeyCode;
    public boolean HwAccelerationOn;
    public boolean VoiceRecognitionOn;
    public boolean SwipeLoadContacts;

    // Fast Message
    public int     FastMessageTextColor;
    public int     FastMessageBulletColor;
    public int     FastMessageBgColor;
    public float   FastMessageLineHeight;

    /**
     * Sets only the defaults below; every other field keeps the Java default (0, false or null)
     * until it is filled in. Font starts null, which getTypeFace treats the same as an empty name.
     */
    public TSwipeOptions(){
        this.WindowKeyboardOpacity = 100;
        this.WindowBorderOpacity = 80;
        this.SwipeOn = true;
        this.SwipePortraitOn = true;
        this.SwipeLandscapeOn = true;
        // Both orientation swipe flags default to true, so the SwipeAxisOn that onInitInterface
        // copies from them is true unless one is changed.
        this.SwipeLineWidth = 2;
        this.VoiceIntelligentOn = true;
        this.UseVoiceTouchCommand = false;
        this.HwSequenceTimeout = 1000;
        this.HwVibrationDuration = 30;
        this.HwPreviewWidth = 0.5f;
        this.HwPreviewGravity = 8; // index understood by getGravity(): bottom-right
        this.HwSuggestionsOn = true;
        this.HwLeftKeyDeleteOn = false;
        this.HwShowKeyCode = false;
        this.VoiceRecognitionOn = true;
        this.ThaiHandwritingRecognitionOn = false;
        this.DebugOn = false;
        this.HwAccelerationOn = false;
        this.SwipeAxisOn = true;
        }

    /**
     * Needed before getTypeFace can load a font from assets or another package; without it those
     * attempts throw inside their try blocks and the cached typeface is returned unchanged.
     */
    public void SetContext(Context context){ this.m_Context = context; }

    /**
     * Picks the orientation by comparing screen sides: 1080x1920 is portrait, 1920x1080 is
     * landscape, and a square 1000x1000 screen falls into the landscape branch because the test is
     * a strict less-than.
     */
    public void onInitInterface(){
        if( UIMetrics.ScreenWidth < UIMetrics.ScreenHeight ){
            // Portrait Mode
            m_isPortrait = true;
            LatinNoAltChar = PortraitENNoAltChar;
            // Cleared here and restored only by the onRegistered call after the branch, so an
            // unregistered setup always draws without custom colors.
            CustomColor = false;
            BgColor1 = PortraitBgColor1;
            BgColor2 = PortraitBgColor2;
            BgOrientation = PortraitBgOrientation;
            LangTextColor1 = PortraitLangTextColor1;
            LangTextColor2 = PortraitLangTextColor2;
            LangShadow = PortraitLangShadow;
            LangShadowColor = PortraitLangShadowColor;
            AltCharColor = PortraitAltCharColor;
            AltCharShadow = PortraitAltCharShadow;
            AltCharShadowColor = PortraitAltCharShadowColor;
            BaseCharColor1 = PortraitBaseCharColor1;
            BaseCharColor2 = PortraitBaseCharColor2;
            BaseCharShadow = PortraitBaseCharShadow;
            BaseCharShadowColor = PortraitBaseCharShadowColor;
            SpecialAltCharColor = PortraitSpecialAltCharColor;
            SpecialAltCharShadow = PortraitSpecialAltCharShadow;
            SpecialAltCharShadowColor = PortraitSpecialAltCharShadowColor;
            SpecialBaseCharColor1 = PortraitSpecialBaseCharColor1;
            SpecialBaseCharColor2 = PortraitSpecialBaseCharColor2;
            SpecialBaseCharShadow = PortraitSpecialBaseCharShadow;
            SpecialBaseCharShadowColor = PortraitSpecialBaseCharShadowColor;
            // The swipe-axis flag follows the orientation's own swipe switch, overriding the
            // constructor default.
            SwipeAxisOn = SwipePortraitOn;
            WindowBgColor1 = PortraitWindowBgColor1;
            WindowBgColor2 = PortraitWindowBgColor2;
            WindowBgOrientation = PortraitWindowBgOrientation;
            Window = PortraitWindow;
            FloatingWindow = PortraitFloatingWindow;
        } else {
            // Landscape Mode
            m_isPortrait = false;
            LatinNoAltChar = LandscapeENNoAltChar;
            CustomColor = false;
            BgColor1 = LandscapeBgColor1;
            BgColor2 = LandscapeBgColor2;
            BgOrientation = LandscapeBgOrientation;
            LangTextColor1 = LandscapeLangTextColor1;
            LangTextColor2 = LandscapeLangTextColor2;
            LangShadow = LandscapeLangShadow;
            LangShadowColor = LandscapeLangShadowColor;
            AltCharColor = LandscapeAltCharColor;
            AltCharShadow = LandscapeAltCharShadow;
            AltCharShadowColor = LandscapeAltCharShadowColor;
            BaseCharColor1 = LandscapeBaseCharColor1;
            BaseCharColor2 = LandscapeBaseCharColor2;
            BaseCharShadow = LandscapeBaseCharShadow;
            BaseCharShadowColor = LandscapeBaseCharShadowColor;
            SpecialAltCharColor = LandscapeSpecialAltCharColor;
            SpecialAltCharShadow = LandscapeSpecialAltCharShadow;
            SpecialAltCharShadowColor = LandscapeSpecialAltCharShadowColor;
            SpecialBaseCharColor1 = LandscapeSpecialBaseCharColor1;
            SpecialBaseCharColor2 = LandscapeSpecialBaseCharColor2;
            SpecialBaseCharShadow = LandscapeSpecialBaseCharShadow;
            SpecialBaseCharShadowColor = LandscapeSpecialBaseCharShadowColor;
            SwipeAxisOn = SwipeLandscapeOn;
            WindowBgColor1 = LandscapeWindowBgColor1;
            WindowBgColor2 = LandscapeWindowBgColor2;
            WindowBgOrientation = LandscapeWindowBgOrientation;
            Window = LandscapeWindow;
            FloatingWindow = LandscapeFloatingWindow;
            }

        // Must run after the branch because onRegistered reads the m_isPortrait just set and
        // overwrites the CustomColor reset above; called earlier it would use the previous
        // orientation.
        if( m_blRegistered )
            onRegistered();

        // Built only after the color copy so both gradients reflect the orientation just chosen.
        WindowBgGradient = new GradientDrawable(this.WindowBgOrientation, new int[] { this.WindowBgColor1, this.WindowBgColor2 });
        this.BgGradient = new GradientDrawable( this.BgOrientation, new int [] { this.BgColor1, this.BgColor2 } );

        // With a radius of 4 the filter blurs by 4 pixels in NORMAL style; with 0 the field is set
        // to null, so a value left from a previous pass with a larger radius does not linger.
        if( this.SwipeLineGlowRadius > 0 )
            this.SwipeLineGlowMaskFilter = new BlurMaskFilter(this.SwipeLineGlowRadius, BlurMaskFilter.Blur.NORMAL);
        else this.SwipeLineGlowMaskFilter = null;
    }

    /**
     * Only reruns the orientation pass, so it relies on UIMetrics already holding the new screen
     * size when it is called.
     */
    public void onSetDisplayMetrics(){
        onInitInterface();
    }

    /**
     * Marks the object registered and applies the custom-color flag for the orientation in
     * m_isPortrait; after this, onInitInterface repeats the same step on every pass.
     */
    public void onRegistered(){
        m_blRegistered = true;
        if( m_isPortrait )
            this.CustomColor = this.PortraitCustomColor;
        else this.CustomColor = this.LandscapeCustomColor;
        }

    /**
     * Reads an integer that is stored as a string preference. A missing key or an empty string
     * returns defValue; "12" returns 12. Text that is not a number, such as "abc" or " 12" with a
     * space (Integer.parseInt does not trim), throws inside the try and also returns defValue, as
     * does a key stored as a non-string type.
     */
    public static int getStringInt( SharedPreferences sp, String key, int defValue ){
        int retval = defValue;
        try {
            // The empty default lets the length check below tell a missing key apart without a
            // separate contains call.
            String value = sp.getString( key, "" );
            if( value.length() > 0 ) retval = Integer.parseInt( value );
            } catch(Exception ex){}
        return retval;
        }

    /**
     * Same pattern as getStringInt, using Float.parseFloat, which trims surrounding whitespace, so
     * " 1.5" returns 1.5f. Text such as "NaN" parses successfully and is returned as NaN rather
     * than defValue.
     */
    public static float getStringFloat( SharedPreferences sp, String key, float defValue ){
        float retval = defValue;
        try {
            String value = sp.getString( key, "" );
            if( value.length() > 0 ) retval = Float.parseFloat( value );
        } catch(Exception ex){}
        return retval;
    }

    /**
     * Returns the cached typeface unless Font has changed since the last successful load. A null
     * or empty Font resets the cache to Typeface.DEFAULT. A load that fails leaves m_TypeFace and
     * m_Font as they were, so the previous font stays in use and the same failing name is tried
     * again on every call.
     */
    public Typeface getTypeFace(){
        Typeface tf = null;
        if( this.Font == null || this.Font.length() == 0 ){
            this.m_TypeFace = Typeface.DEFAULT;
            this.m_Font = "";
        } else if( !this.m_Font.equals(this.Font) ) {
            // Only a prefix at index 0 counts; the 10 characters of the prefix are cut off below.
            if( this.Font.indexOf("package://") == 0  ) {
                // "package://<package name>/<font file>" loads the font from another package's assets
                try {
                    String func = this.Font.substring(10);
                    int i = func.indexOf('/');
                    // With no slash after the prefix, nothing is loaded and tf stays null, so the
                    // cache is left unchanged.
                    if (i >= 0) {
                        String packageName = func.substring(0, i);
                        String fontName = func.substring(i + 1);
                        Context otherContext = m_Context.createPackageContext(packageName, 0);
                        AssetManager assets = otherContext.getAssets();
                        tf = Typeface.createFromAsset(assets, "fonts/" + fontName);
                        }
                    } catch (Exception ex) {
                    }
            } else {
                // External storage first, then the app's private folder, then the bundled assets
                String path = Environment.getExternalStorageDirectory().getPath();
                // The Font name is appended as given, so a name containing slashes resolves into
                // subfolders of the fonts directory.
                String fontPath = path + "/lantarix/fonts/" + this.Font;
                String fontPathInternal = "/data/data/com.lantarix.android.tswipepro/fonts/" + this.Font;
                File fontInternal = new File(fontPathInternal);
                File fontExternal = new File(fontPath);
                // The external file wins when both exist; if it exists but fails to load, the
                // internal file and the assets are not tried on this call.
                if( fontExternal.isFile() ){
                    try {
                        tf = Typeface.createFromFile(fontPath);
                    } catch (Exception ex) {
                        }
                    } else if( fontInternal.isFile() ){
                        try {
                            tf = Typeface.createFromFile(fontPathInternal);
                        } catch (Exception ex) {
                        }
                    } else try {
                        tf = Typeface.createFromAsset( this.m_Context.getAssets(), "fonts/" + this.Font );
                        } catch(Exception ex) {}
                }
            // The cache is updated only on success, which keeps m_Font and m_TypeFace describing
            // the same font.
            if( tf != null ){
                this.m_TypeFace = tf;
                this.m_Font = this.Font;
                }
            }
        return this.m_TypeFace;
    }

    // Plain key codes map to -112 (ALT); "MODIFIER+KEY" strings map to the modifier's code
    public static int getModifierKey( String key ){
        if( key.compareTo("59") == 0 || key.compareTo("60") == 0 || key.compareTo("63") == 0
                || key.compareTo("62") == 0 || key.compareTo("77") == 0 )
            return -112;
        int pos = key.indexOf('+');
        if( pos >= 0 ){
            String modifier = key.substring( 0, pos );
            if( modifier.compareToIgnoreCase("ALT") == 0 ) return -112;
            if( modifier.compareToIgnoreCase("SHIFT") == 0 ) return -111;
            if( modifier.compareToIgnoreCase("CTRL") == 0 ) return -114;
            if( modifier.compareToIgnoreCase("CMD") == 0 ) return -115;
            if( modifier.compareToIgnoreCase("MENU") == 0 ) return 82;
            }
        return 0;
        }

    // Plain key codes are returned as is; "MODIFIER+KEY" strings map to the key's code
    public static int getKey( String key ){
        // Exact numeric strings come back as the same number; any other purely numeric string,
        // such as "30", falls through to 0.
        if( key.compareTo("59") == 0 ) return 59;
        if( key.compareTo("60") == 0 ) return 60;
        if( key.compareTo("63") == 0 ) return 63;
        if( key.compareTo("62") == 0 ) return 62;
        if( key.compareTo("77") == 0 ) return 77;
        // Only the text after the first '+' is looked up, so "CTRL+CTRL_LEFT" returns 113, "alt+@"
        // returns 77 and "ALT++" looks up "+" and returns 0. A key name not in the list, such as
        // "ALT+X", also returns 0, the same value getModifierKey uses for no modifier.
        int pos = key.indexOf('+');
        if( pos >= 0 ){
            String name = key.substring( pos + 1 );
            if( name.compareToIgnoreCase("ALT") == 0 ) return -112;
            if( name.compareToIgnoreCase("ALT_LEFT") == 0 ) return 57;
            if( name.compareToIgnoreCase("ALT_RIGHT") == 0 ) return 58;
            if( name.compareToIgnoreCase("SHIFT") == 0 ) return -111;
            if( name.compareToIgnoreCase("SHIFT_LEFT") == 0 ) return 59;
            if( name.compareToIgnoreCase("SHIFT_RIGHT") == 0 ) return 60;
            if( name.compareToIgnoreCase("CTRL") == 0 ) return -114;
            if( name.compareToIgnoreCase("CTRL_LEFT") == 0 ) return 113;
            if( name.compareToIgnoreCase("CTRL_RIGHT") == 0 ) return 114;
            if( name.compareToIgnoreCase("CMD") == 0 ) return -115;
            if( name.compareToIgnoreCase("CMD_LEFT") == 0 ) return -116;
            if( name.compareToIgnoreCase("CMD_RIGHT") == 0 ) return -117;
            if( name.compareToIgnoreCase("MENU") == 0 ) return 82;
            if( name.compareToIgnoreCase("SPACE") == 0 ) return 62;
            if( name.compareToIgnoreCase("SYMBOL") == 0 ) return 63;
            if( name.compareToIgnoreCase("`") == 0 ) return 68;
            if( name.compareToIgnoreCase("@") == 0 ) return 77;
            }
        return 0;
        }

    /**
     * Names are matched without case; an unknown name returns 0, the same as "none", so a typo
     * silently turns the preview off. A null type throws NullPointerException.
     */
    public static int getSwipePreviewType( String type ){
        if( type.compareToIgnoreCase("none") == 0 ) return 0;
        if( type.compareToIgnoreCase("character") == 0 ) return 1;
        if( type.compareToIgnoreCase("word") == 0 ) return 2;
        if( type.compareToIgnoreCase("word_on_bar") == 0 ) return 3;
        return 0;
        }

    /**
     * Matched without case; any unknown style returns 0, the same as "smooth".
     */
    public static int getSwipeLineStyle( String style ){
        if( style.compareToIgnoreCase("smooth") == 0 ) return 0;
        if( style.compareToIgnoreCase("straight") == 0 ) return 1;
        if( style.compareToIgnoreCase("gradient") == 0 ) return 2;
        if( style.compareToIgnoreCase("dashed") == 0 ) return 3;
        if( style.compareToIgnoreCase("gradient_dashed") == 0 ) return 4;
        return 0;
        }

    // Maps a stored position index to an android.view.Gravity value
    public static int getGravity( int gravity ){
        // Index 4 has no case and falls to CENTER, as does any index outside 0 to 8; for example,
        // 8 yields BOTTOM | RIGHT and 9 yields CENTER.
        switch( gravity ){
            case 0: return Gravity.TOP;
            case 1: return Gravity.LEFT;
            case 2: return Gravity.RIGHT;
            case 3: return Gravity.BOTTOM;
            case 5: return Gravity.TOP | Gravity.LEFT;
            case 6: return Gravity.TOP | Gravity.RIGHT;
            case 7: return Gravity.BOTTOM | Gravity.LEFT;
            case 8: return Gravity.BOTTOM | Gravity.RIGHT;
            default: return Gravity.CENTER;
            }
        }

    /**
     * Names are matched without case; any unknown name returns TOP_BOTTOM, so a bad value cannot
     * be told apart from an explicit "TOP_BOTTOM".
     */
    public static GradientDrawable.Orientation getGradientOrientation( String orientation ){
        if( orientation.compareToIgnoreCase("BL_TR") == 0 ) return GradientDrawable.Orientation.BL_TR;
        if( orientation.compareToIgnoreCase("BOTTOM_TOP") == 0 ) return GradientDrawable.Orientation.BOTTOM_TOP;
        if( orientation.compareToIgnoreCase("BR_TL") == 0 ) return GradientDrawable.Orientation.BR_TL;
        if( orientation.compareToIgnoreCase("LEFT_RIGHT") == 0 ) return GradientDrawable.Orientation.LEFT_RIGHT;
        if( orientation.compareToIgnoreCase("RIGHT_LEFT") == 0 ) return GradientDrawable.Orientation.RIGHT_LEFT;
        if( orientation.compareToIgnoreCase("TL_BR") == 0 ) return GradientDrawable.Orientation.TL_BR;
        if( orientation.compareToIgnoreCase("TOP_BOTTOM") == 0 ) return GradientDrawable.Orientation.TOP_BOTTOM;
        if( orientation.compareToIgnoreCase("TR_BL") == 0 ) return GradientDrawable.Orientation.TR_BL;
        return GradientDrawable.Orientation.TOP_BOTTOM;
        }

    // 0 = left/top, 1 = center/middle, 2 = right/bottom; unknown values are centered
    public static int getAlign( String align ){
        // Horizontal and vertical names share the same codes, so "LEFT" and "TOP" both give 0;
        // which axis a result belongs to is up to the caller. The match ignores case, so "left"
        // also returns 0.
        if( align.compareToIgnoreCase("LEFT") == 0 ) return 0;
        if( align.compareToIgnoreCase("CENTER") == 0 ) return 1;
        if( align.compareToIgnoreCase("RIGHT") == 0 ) return 2;
        if( align.compareToIgnoreCase("TOP") == 0 ) return 0;
        if( align.compareToIgnoreCase("MIDDLE") == 0 ) return 1;
        if( align.compareToIgnoreCase("BOTTOM") == 0 ) return 2;
        return 1;
        }
};
