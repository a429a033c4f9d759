package com.dalroria.android.weather;

import android.app.Application;
import android.content.Context;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Application-wide state shared between activities; activities read it by casting
 * getApplicationContext() to this class.
 */
public class Globals extends Application {

	boolean nightFirst;
    /**
     * Starts empty, not null.
     */
    String currentCity = "";
	
    String[] detailedForecasts;
    String[] cityIds;
    String[] shortForecasts;
    String[] periodWinds;
    com.google.android.gms.maps.GoogleMap googleMap;
    String[] outlookTexts;
    String[] iconNames;
    Context context;
    float density;

    Hashtable tableS;
    Hashtable radarBitmaps, tableQ;
    Hashtable iconCache;

    ArrayList listG;
    ArrayList listE;
    ArrayList listF;
    ArrayList listD;
    ArrayList savedFeatures;
    ArrayList listI;
    ArrayList listH;
    ArrayList listJ;
    ArrayList listK;
    ArrayList listL;
    ArrayList stormTags;
    ArrayList listN;
    ArrayList listO;
    int dialogFlag;

    String[] colorArray;

    String textAi;

    boolean flag1;
    int screenWidth;

    HorizontalScrollView scrollView;
    
    String satelliteImageSuffix = "";

    String lastStormModel;

	int[] arrayW;
	int[] dewPoints;
	int[] humidities;
	int[] windDirections;
	int[] windSpeeds;
	int[] precipChances;
	int[] temperatures;
	int[] periodPrecipChances;
	int[] thirdTemperatures;
	int countU;
	int[] arrayV;
	int[] hours;
	int[] offsetsX;
	int[] periodTemps;
	boolean flagAa;
	boolean flagAb;
	boolean flagAc;
	boolean flagAd;
	int countT;
	boolean satelliteMode;
	boolean flagT;

    boolean satelliteSuffixSet;
    boolean flagY;
    boolean flagAe;
    /** A RADAR or satellite loader is running (loaderRunning); stopLoader asks it to stop. */
    boolean loaderRunning;
    boolean stopLoader;
    boolean reloadRequested;
    boolean flagAp;
    String spanCityId;
    boolean flagAn;
    boolean flagAo;
    boolean flagAm;
    boolean discussionOpen;
    
    LatLng selectedPoint;

    LinearLayout layoutRoot;

    /** The menu strip is shown; WeatherUtils.showMenu and hideMenu set it. */
    boolean menuVisible;
    /** Screens open with the strip shown when set; nothing sets it. */
    boolean menuEnabled;
    /** The device's usable height and the strip's slide distance, set by MainActivity. */
    int usableHeight;
    /** Day of the week (Calendar) of the first forecast period. */
    int forecastStartDay;
    /** Hourly wind gusts, beside the hourly series above. */
    int[] windGusts;
    /** Sunrise and sunset times by place; starts empty, not null. */
    Hashtable sunTimesTable = new Hashtable();
    Hashtable secondaryTable;
    int today;
    boolean locationChosen, firstRun;
    boolean forecastShown, radarShown, warningsShown, mapShown, satelliteShown, discussionShown;
    boolean showDiscussion, trackingSelected;

    /** Tropical storm tracking (StormAppCompat and StormMapView). */
    ArrayList outlooks, disturbances, advisoryEntries, stormCodes;
    ArrayList atcfTracks, atcfEnsembleTracks, universityTracks, universityEnsembleTracks, universityLateTracks;
    ArrayList southTracks, southEnsembleTracks;
    /** Whether each basin's first city was shown (StormMapView) and each basin's outlook status. */
    int[] basinState, outlookStatus;
    boolean disturbancesReady, atcfLoaded, cityLoaded, stationLoaded;
    boolean disclaimerShown, quietMode, universityNoticeShown, southFloridaNoticeShown;
    String currentStation;
    Hashtable cache, secondaryCache, tertiaryCache;

    /**
     * Initialised to zero.
     */
    private long updateStartTime = 0L;
}
