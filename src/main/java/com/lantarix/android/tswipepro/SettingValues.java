/*
 * Holds the keyboard's settings as public mutable fields, many of them in portrait and landscape
 * pairs. onInit compares UIMetrics.ScreenWidth with ScreenHeight, then copies the matching set of
 * prefixed fields into the unprefixed active fields such as bgColor1, altCharColor, swipeAxisOn
 * and window. onGetDisplayMetrics simply reruns onInit, so the active values follow the current
 * screen shape. customColor is cleared on each onInit and set again only by onRegistered, which
 * latches a private flag so every later onInit restores it. The prefixed fields must be filled
 * before onInit runs, because the active fields receive copies.
 */
package com.lantarix.android.tswipepro;

import android.graphics.drawable.GradientDrawable;
import com.lantarix.android.tswipepro.ui.UIMetrics;

public class SettingValues
{
	public boolean dbInternalStorage;
	public boolean autoBackupRestore;
	public String appGallery;
	public String appVideo;
	public String appMusic;
	public int versionCode;
	public boolean showNextLanguage;
	public boolean drawGradientBackground;
	public boolean fontAlign;
	public float windowGripWidthMM;
	public boolean windowGripLeft;
	public int windowGripLineColor;
	public int leftBorderWidth;
	public float leftBorderWidthMM;
	public int rightBorderWidth;
	public float rightBorderWidthMM;
	public boolean inputClassNullAsText;
	public int soundVolume;
	public boolean drawButtonOnKeyPress;
	public boolean autoCaps;
	public int popupPadDelay;
	public int secondLevelDelay;
	public int swipePreventDelay;
	public boolean swipeUseWithPassword;
	public int previewRange;
	public float previewRangeMM;
	public int previewTextColor;
	public int proxLevel;
	public boolean landscapeOverlay;
	public String landscapeOverlayImage;
	public boolean landscapeOverlayResize;
	public boolean landscapeOverlayKeepAspectRatio;
	public boolean portraitOverlay;
	public String portraitOverlayImage;
	public boolean portraitOverlayResize;
	public boolean portraitOverlayKeepAspectRatio;
	public boolean suggestionsOn;
	public boolean autoSpace;
	public boolean turnOffAutoSpace;
	public boolean autoSelectSuggestion;
	public boolean fastWordOn;
	public int fastMessageBgColor;
	public int fastMessageTextColor;
	public int fastMessageBulletColor;
	public float fastMessageLineHeight;
	public boolean swipeLoadContacts;
	public boolean swipeDrawLoop;
	public int loopSensitive;
	/**
	 * Fields from here to enNoAltChar are active values: onInit overwrites them from the portrait
	 * or landscape set, so values written here directly only last until the next onInit.
	 */
	public boolean altCharShadow;
	public int altCharShadowColor;
	public int altCharColor;
	public boolean specialAltCharShadow;
	public int specialAltCharShadowColor;
	public int specialAltCharColor;
	public boolean baseCharOn;
	public int baseCharColor1;
	public int baseCharColor2;
	public int specialBaseCharColor1;
	public int specialBaseCharColor2;
	public boolean baseCharShadow;
	public int baseCharShadowColor;
	public boolean specialBaseCharShadow;
	public int specialBaseCharShadowColor;
	public boolean enNoAltChar;
	public boolean langShadow;
	public int langTextColor1;
	public int langTextColor2;
	/**
	 * Landscape source values, read only by the else branch of onInit; changing one has no visible
	 * effect until onInit or onGetDisplayMetrics runs again.
	 */
	public int landscapeAltCharShadowColor;
	public boolean landscapeAltCharShadow;
	public int landscapeAltCharColor;
	public int landscapeSpecialAltCharShadowColor;
	public boolean landscapeSpecialAltCharShadow;
	public int landscapeSpecialAltCharColor;
	public int landscapeBaseCharColor1;
	public int landscapeBaseCharColor2;
	public int landscapeSpecialBaseCharColor1;
	public int landscapeSpecialBaseCharColor2;
	public boolean	landscapeBaseCharShadow;
	public int landscapeBaseCharShadowColor;
	public boolean landscapeSpecialBaseCharShadow;
	public int landscapeSpecialBaseCharShadowColor;
	public boolean landscapeENNoAltChar;
	public boolean landscapeLangShadow;
	public int landscapeLangTextColor1;
	public int landscapeLangTextColor2;
	public int landscapeLangShadowColor;
	/**
	 * Portrait source values, read only by the first branch of onInit, which runs when the screen
	 * is narrower than it is tall.
	 */
	public boolean portraitLangShadow;
	public int portraitLangTextColor1;
	public int portraitLangTextColor2;
	public int portraitLangShadowColor;
	public int portraitAltCharShadowColor;
	public boolean portraitAltCharShadow;
	public int portraitAltCharColor;
	public int portraitSpecialAltCharShadowColor;
	public boolean portraitSpecialAltCharShadow;
	public int portraitSpecialAltCharColor;
	public int portraitBaseCharColor1;
	public int portraitBaseCharColor2;
	public int portraitSpecialBaseCharColor1;
	public int portraitSpecialBaseCharColor2;
	public boolean portraitBaseCharShadow;
	public int portraitBaseCharShadowColor;
	public boolean portraitSpecialBaseCharShadow;
	public int portraitSpecialBaseCharShadowColor;
	public boolean portraitENNoAltChar;
	/**
	 * Active flag, forced to false by each onInit and set from portraitCustomColor or
	 * landscapeCustomColor by onRegistered, so it can be true only after onRegistered has been
	 * called at least once.
	 */
	public boolean customColor;
	public boolean swipeBaseOnFrequency;
	public int swipePreviewRange;
	public float swipePreviewRangeMM;
	/**
	 * Read only by onRegistered when isPortrait is false, and never by onInit directly.
	 */
	public boolean landscapeCustomColor;
	public int portraitShortenWidth;
	public int portraitFullscreenShortenHeight;
	public boolean portraitFullscreen;
	public boolean portraitCustomColor;
	public int fontSize;
	public boolean fixThai;
	public String landscapeWindowWallpaperImage;
	public boolean landscapeWindowWallpaperResize;
	public boolean landscapeWindowWallpaperKeepAspectRatio;
	public String portraitWindowWallpaperImage;
	public boolean portraitWindowWallpaperResize;
	public boolean portraitWindowWallpaperKeepAspectRatio;
	/**
	 * Copied into windowBgOrientation by onInit in landscape; the value is a GradientDrawable
	 * orientation, the same kind used by bgOrientation.
	 */
	public GradientDrawable.Orientation landscapeWindowBgOrientation;
	public int landscapeWindowBgColor2;
	public int landscapeWindowBgColor1;
	public GradientDrawable.Orientation portraitWindowBgOrientation;
	public int portraitWindowBgColor2;
	public int portraitWindowBgColor1;
	/**
	 * Per-orientation sources for the active window and floatingWindow flags set in onInit.
	 */
	public boolean landscapeWindow;
	public boolean landscapeFloatingWindow;
	public boolean portraitWindow;
	public boolean portraitFloatingWindow;
	/**
	 * Active pair: onInit overwrites both from portraitWindow/portraitFloatingWindow or
	 * landscapeWindow/landscapeFloatingWindow.
	 */
	public boolean window;
	public boolean floatingWindow;
	public boolean landscapeWindowWallpaper;
	public boolean portraitWindowWallpaper;
	public boolean doubleSpaceToPeriod;
	public boolean doubleSpaceOnNewSentence;
	public String font;
	public int portraitHeight;
	public int landscapeShortenWidth;
	public int landscapeFullscreenShortenHeight;
	public boolean landscapeFullscreen;
	public int landscapeHeight;
	public boolean debugOn = false;
	/**
	 * Latched to true by onRegistered and never cleared here, so once it is set, every later
	 * onInit reapplies the custom color flag.
	 */
	private boolean registered = false;
	/**
	 * Starts true, so if onRegistered runs before the first onInit it reads portraitCustomColor;
	 * after that it reflects the last onInit.
	 */
	private boolean isPortrait = true;
	public int windowKeyboardOpacity = 100;
	public int windowBorderOpacity = 80;
	public int windowBorderColor;
	/**
	 * swipePortraitOn and swipeLandscapeOn are the sources onInit copies into swipeAxisOn; onInit
	 * does not read or change swipeOn itself.
	 */
	public boolean swipeOn = true;
	public boolean swipePortraitOn = true;
	public boolean swipeLandscapeOn = true;
	public int swipeLineWidth = 2;
	public int swipeCharColor;
	public int swipeLineColor;
	public int swipeLineLength;
	public float swipeLineWeight;
	public int swipeLineStyle;
	public boolean hwAccelerationOn = true;
	public int increaseWordFrequency;
	/**
	 * The initializer holds only until the first onInit, which replaces it with swipePortraitOn or
	 * swipeLandscapeOn.
	 */
	public boolean swipeAxisOn = true;
	public boolean voiceRecognitionOn = true;
	public boolean hwBluetooth = false;
	public int hwShiftEmulateDelay = 0;
	public int hwSequenceTimeout = 1000;
	public int hwVibrationDuration = 30;
	public float hwPreviewWidth = 0.5f;
	public int hwPreviewGravity = 8;
	public boolean hwHoldShiftAlt = false;
	public boolean hwSuggestionsOn = true;
	public boolean hwLeftKeyDeleteOn = false;
	public boolean hwShowKeyCode = false;
	public int hwTypingMethod;
	public int hwLanguageKey;
	public int hwLanguageHoldKey;
	public int hwPreviewKey;
	public int hwPreviewHoldKey;
	public int hwSymbolKey;
	public int hwSymbolHoldKey;
	public boolean emotionOn;
	public boolean mathSymbolOn;
	public int suggestionsBarBgColor;
	public int suggestionsBarSymbolColor;
	public int suggestionsBarEmotionColor;
	public int suggestionsBarMathSymbolColor;
	public int suggestionsBarFastWordColor;
	public int suggestionsBarTextColor;
	public int suggestionsBarTransformWordColor;
	public int previewFilterColor;
	public float suggestionsBarHeight;
	public int multiTapSpeed;
	public boolean autoSpaceAfterPeriod;
	public String hwLayout;
	public boolean continuousVoiceInput;
	public boolean alwaysShowSuggestions;
	public int vibrationDuration;
	public int vibration2ndLevelDuration;
	public boolean voiceInputOn;	
	public boolean previewFilter;
	public boolean openWnnOn;

	public String themeName;
	public int suggestionsBarTypingColor;
	
	public boolean capsMode;
	public boolean enterForNewline;
	public int typedCharColor;
	public boolean typedCharOn;
	/**
	 * The active background set, filled by onInit from the portrait or landscape background
	 * fields.
	 */
	public GradientDrawable.Orientation bgOrientation;
	public int bgColor2;
	public int bgColor1;
	public GradientDrawable.Orientation landscapeBgOrientation;
	public int landscapeBgColor2;
	public int landscapeBgColor1;
	public GradientDrawable.Orientation portraitBgOrientation;
	public int portraitBgColor2;
	public int portraitBgColor1;
	public int langShadowColor;
	/**
	 * Active window background values, copied by onInit from the portrait or landscape window
	 * background fields.
	 */
	public int windowBgColor1;
	public int windowBgColor2;
	public GradientDrawable.Orientation windowBgOrientation;

	/**
	 * Picks the orientation from the current UIMetrics size and copies that orientation's values
	 * into the active fields. Fields with no prefixed counterpart, such as typedCharColor or the
	 * heights, are left untouched.
	 */
	public void onInit()
	{
		// The test is strict, so a 1080 by 1920 screen takes the portrait branch, 1920 by 1080
		// takes the landscape branch, and a square screen also lands in landscape.
		if (UIMetrics.ScreenWidth < UIMetrics.ScreenHeight)
		{
			// Recorded so that onRegistered can choose the matching custom color flag without
			// comparing the screen sizes again.
			isPortrait = true;
			enNoAltChar = portraitENNoAltChar;
			// Cleared first so an unregistered state never keeps a custom color from an earlier
			// orientation; the registered check at the end restores it when allowed.
			customColor = false;
			bgColor1 = portraitBgColor1;
			bgColor2 = portraitBgColor2;
			bgOrientation = portraitBgOrientation;
			langTextColor1 = portraitLangTextColor1;
			langTextColor2 = portraitLangTextColor2;
			langShadow = portraitLangShadow;
			langShadowColor = portraitLangShadowColor;
			altCharColor = portraitAltCharColor;
			altCharShadow = portraitAltCharShadow;
			altCharShadowColor = portraitAltCharShadowColor;
			baseCharColor1 = portraitBaseCharColor1;
			baseCharColor2 = portraitBaseCharColor2;
			baseCharShadow = portraitBaseCharShadow;
			baseCharShadowColor = portraitBaseCharShadowColor;
			specialAltCharColor = portraitSpecialAltCharColor;
			specialAltCharShadow = portraitSpecialAltCharShadow;
			specialAltCharShadowColor = portraitSpecialAltCharShadowColor;
			specialBaseCharColor1 = portraitSpecialBaseCharColor1;
			specialBaseCharColor2 = portraitSpecialBaseCharColor2;
			specialBaseCharShadow = portraitSpecialBaseCharShadow;
			specialBaseCharShadowColor = portraitSpecialBaseCharShadowColor;
			// The axis setting depends on the orientation, while swipeOn is left unchanged.
			swipeAxisOn = swipePortraitOn;
			windowBgColor1 = portraitWindowBgColor1;
			windowBgColor2 = portraitWindowBgColor2;
			windowBgOrientation = portraitWindowBgOrientation;
			window = portraitWindow;
			floatingWindow = portraitFloatingWindow;
		}
		else
		{
			// Mirrors the portrait branch field for field, so a field added to one branch needs
			// its counterpart added to the other, or it keeps the previous orientation's value
			// after a rotation.
			isPortrait = false;
			enNoAltChar = landscapeENNoAltChar;
			// Same reset as in portrait; onRegistered below sets it from landscapeCustomColor when
			// registered is true.
			customColor = false;
			bgColor1 = landscapeBgColor1;
			bgColor2 = landscapeBgColor2;
			bgOrientation = landscapeBgOrientation;
			langTextColor1 = landscapeLangTextColor1;
			langTextColor2 = landscapeLangTextColor2;
			langShadow = landscapeLangShadow;
			langShadowColor = landscapeLangShadowColor;
			altCharColor = landscapeAltCharColor;
			altCharShadow = landscapeAltCharShadow;
			altCharShadowColor = landscapeAltCharShadowColor;
			baseCharColor1 = landscapeBaseCharColor1;
			baseCharColor2 = landscapeBaseCharColor2;
			baseCharShadow = landscapeBaseCharShadow;
			baseCharShadowColor = landscapeBaseCharShadowColor;
			specialAltCharColor = landscapeSpecialAltCharColor;
			specialAltCharShadow = landscapeSpecialAltCharShadow;
			specialAltCharShadowColor = landscapeSpecialAltCharShadowColor;
			specialBaseCharColor1 = landscapeSpecialBaseCharColor1;
			specialBaseCharColor2 = landscapeSpecialBaseCharColor2;
			specialBaseCharShadow = landscapeSpecialBaseCharShadow;
			specialBaseCharShadowColor = landscapeSpecialBaseCharShadowColor;
			// Uses the landscape swipe flag, so swiping can be enabled in one orientation and
			// disabled in the other.
			swipeAxisOn = swipeLandscapeOn;
			windowBgColor1 = landscapeWindowBgColor1;
			windowBgColor2 = landscapeWindowBgColor2;
			windowBgOrientation = landscapeWindowBgOrientation;
			window = landscapeWindow;
			floatingWindow = landscapeFloatingWindow;
		}
		
		// Custom colors are only applied once registered
		if (registered) onRegistered();
	}
	
	/**
	 * Reruns the whole orientation selection, so any change to the UIMetrics screen size is
	 * reflected in every active field at once.
	 */
	public void onGetDisplayMetrics()
	{
		onInit();
	}
	
	/**
	 * Must run after onInit for isPortrait to match the current screen; called from onInit itself,
	 * it reapplies the flag that onInit has just cleared.
	 */
	public void onRegistered()
	{
		// Set before choosing the flag, so every later onInit or onGetDisplayMetrics also keeps
		// custom colors.
		registered = true;
		// Chooses from the orientation onInit recorded last, for example landscapeCustomColor
		// after a rotation to 1920 by 1080.
		if (isPortrait)
			customColor = portraitCustomColor;
		else
			customColor = landscapeCustomColor;
	}
}
