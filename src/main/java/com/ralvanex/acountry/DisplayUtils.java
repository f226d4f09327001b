/*
 * Picks an interface paradigm and a UI scale for the screen. getInterfaceParadigm reads the
 * display metrics and replaces the DPI with a per-device override or a floor of 72. It derives the
 * diagonal in inches, then getTheme chooses a paradigm from the viewport size and diagonal, and
 * getScale fits that paradigm's reference size into the viewport. Paradigms are ints 0 to 3
 * (phone, hires, tablet, tablet hires), each paired with a reference size from the theme
 * constants, and -1 marks unusable metrics. GetXDPI and GetYDPI apply the same override and floor
 * to a single axis.
 */
package com.ralvanex.acountry;

import android.os.Build;
import android.util.DisplayMetrics;

import java.util.HashMap;

public class DisplayUtils {	
	/**
	 * Reference sizes of the four paradigms; getTheme uses them as minimum viewport thresholds,
	 * and getScale uses them as the size to fit.
	 */
	public static final int theme_small_width = 480;
    public static final int theme_small_height = 320;
    
	public static final int theme_normal_width = 960;
    public static final int theme_normal_height = 640;
    
	public static final int theme_large_width = 1024;
	public static final int theme_large_height = 600;
	
	public static final int theme_xlarge_width = 2048;
    public static final int theme_xlarge_height = 1200;

	public static class InterfaceParadigm
	{		
		/**
		 * Type -1 with scale 1.0 is what getInterfaceParadigm returns when the display metrics are
		 * unusable.
		 */
		private int mType = -1;
		private double  mScale = 1.0;
		
		public InterfaceParadigm(int type, double scale) {
			mType = type;
			mScale = scale;
		}
		
		public int getInterfaceType(){
			return mType;
		}
		
		public void setInterfaceType(int value){
			mType = value;
		}
		
		public double getScale(){
			return mScale;
		}
		
		public void setScale(double value){
			mScale = value;
		}
	}

	/**
	 * DPI overrides keyed by device_name. An entry replaces both axes, and in GetXDPI and GetYDPI
	 * it also bypasses the 72 floor.
	 */
	private static HashMap<String, Integer> custom_dpi_map = new HashMap<String, Integer>();
	static {
		custom_dpi_map.put("TCT::MTC 978::DiabloHD_LTE", 312);
		custom_dpi_map.put("unknown::TM-9751HD::fiber-TM9751HD", 320);
		custom_dpi_map.put("samsung::GT-S5830i::GT-S5830i", 163);
		custom_dpi_map.put("HTC::HTC One X::endeavoru", 312);
		custom_dpi_map.put("DNS::s4507::msm8x25q_d5", 245);
		custom_dpi_map.put("ZTE::ZTE Blade L3::P182A20", 200);
		custom_dpi_map.put("TCL::Alto45", 161);
	}
	
	/**
	 * Diagonal in inches that separates tablet paradigms (2, 3) from phone paradigms (0, 1) in the
	 * last steps of getTheme.
	 */
	final static float mTabletMinInches = 6f;
	
	private static class Theme
	{
		public int width;
		public int height;
		
		public Theme(int width, int height){
			this.width = width;
			this.height = height;
		}
	}	

	/**
	 * Manufacturer, model and device joined by ::, the same key format as custom_dpi_map.
	 */
	static String device_name = android.os.Build.MANUFACTURER + "::" + android.os.Build.MODEL + "::" + android.os.Build.DEVICE;
	
	public static double GetXDPI(ACountry activity){
		DisplayMetrics dm = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    
	    double result = dm.xdpi;	    
	    
	    // An override wins; otherwise the reported value is raised to at least 72.
	    Integer custom_dpi = custom_dpi_map.get(device_name);
	    if(null != custom_dpi){
	    	result = custom_dpi;
	    }else	
		if(result < 72f){
			result = 72f;
		}
	    return   result;
	}
	
	public static double GetYDPI(ACountry activity){
		DisplayMetrics dm = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    
	    double result = dm.ydpi;
	    Integer custom_dpi = custom_dpi_map.get(device_name);
	    if(null != custom_dpi){
	    	result = custom_dpi;
	    }else	
		if(result < 72f){
			result = 72f;
		}
	    return   result;
	}
	
	public static void LogDisplayParams(ACountry activity){
		DisplayMetrics dm = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    Logger.info("[DISPLAY] widthPixels: " + dm.widthPixels);
	    Logger.info("[DISPLAY] heightPixels: " + dm.heightPixels);
	    Logger.info("[DISPLAY] xdpi: " + dm.xdpi);
	    Logger.info("[DISPLAY] ydpi: " + dm.ydpi);
	}

	public static InterfaceParadigm getInterfaceParadigm(	ACountry activity, 
															int max_viewport_width, 
															int max_viewport_height)
	{
		DisplayMetrics dm = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    
	    // Any zero or negative pixel size or DPI yields the unknown paradigm with scale 1.
	    if(dm.widthPixels > 0 && dm.heightPixels > 0 && dm.xdpi>0 && dm.ydpi>0)
	    {
	    	Integer custom_dpi = custom_dpi_map.get(device_name);
		    if(null != custom_dpi){
		    	dm.xdpi = dm.ydpi = custom_dpi;
		    	Logger.info("[DISPLAY] " + device_name + " set dpi = " + custom_dpi);
		    }
			// If either axis is below 72, both are set to 72, even after an override.
			if(dm.xdpi < 72f || dm.ydpi < 72f){
				dm.xdpi = dm.ydpi = 72f;
				Logger.info("[DISPLAY] " + device_name + " fallback set dpi = " + 72);
			}
		    
 	    	// The diagonal drives only the tablet checks in getTheme; getScale receives it but
 	    	// does not use it.
 	    	double inches = getInches(dm.widthPixels, dm.heightPixels, dm.xdpi, dm.ydpi);	    	
 	    	Logger.info("[DISPLAY] dpi x: " + dm.xdpi);
 	    	Logger.info("[DISPLAY] dpi y: " + dm.ydpi);
 	        Logger.info("[DISPLAY] Screen inches: " + inches);
 	        Logger.info("[DISPLAY] Screen width inches: " + (dm.widthPixels/dm.xdpi));
 	        Logger.info("[DISPLAY] Screen height inches: " + (dm.heightPixels/dm.ydpi));
            Logger.info("[DISPLAY] Screen width : " + max_viewport_width);
            Logger.info("[DISPLAY] Screen height : " + max_viewport_height);
            Logger.info("[DISPLAY] Screen full width : " + dm.widthPixels);
            Logger.info("[DISPLAY] Screen full height : " + dm.heightPixels);
  	        
	    	// Passing true makes getTheme and getScale log each decision.
	    	int type = getTheme(true , max_viewport_width, max_viewport_height, inches);
	    	double scale = getScale(true, max_viewport_width, max_viewport_height, inches, type);
	    	return new InterfaceParadigm(type, scale);
	    }else{
	    	return new InterfaceParadigm(-1, 1.0);
	    }
	}
	
	/**
	 * Used only for paradigm change logs; values outside 0 to 3 print as unknown.
	 */
	private static String paradigmToStr(int theme)
	{
		String res;
		switch(theme)
		{
		case 0:
			res = "INTERFACE_PARADIGM_PHONE";
			break;
		case 1:
			res = "INTERFACE_PARADIGM_HIRES";
			break;
		case 2:
			res = "INTERFACE_PARADIGM_TABLET";
			break;
		case 3:
			res = "INTERFACE_PARADIGM_TABLET_HIRES";
			break;
		default:
			res = "INTERFACE_PARADIGM_UNKNOW";
			break;
		}
		return res;
	}
	
	private static void logChangeParadigm(int old_theme, int new_theme, String reason)
	{		
		Logger.info("[DISPLAY] change paradigm from ("+paradigmToStr(old_theme)+"), to ("+paradigmToStr(new_theme) + ")\n Reason: "+reason);
	}
	
	private static int getTheme(boolean show_log, int max_viewport_width, int max_viewport_height, double screen_inches)  
	{
		// Starts at phone (0), which a viewport below the small thresholds keeps. The first branch
		// forces tablet (2) for one manufacturer and product when the GameConfig build check
		// passes, ignoring size.
		int theme = 0;
		if (GameConfig.isBuildAmazon()  && Build.MANUFACTURER.equals("Amazon") && Build.PRODUCT.equals("blaze"))
		{
			if (show_log) logChangeParadigm(theme, 2, "hardcoded for amazon (blaze)");
			theme = 2;
		}
		else if ( max_viewport_width >= theme_xlarge_width && max_viewport_height >= theme_xlarge_height ){
		    if (show_log) logChangeParadigm(theme, 3, String.format("width(%s)>=theme_xlarge_width(%s) && height(%s)>=theme_xlarge_height(%s)",max_viewport_width,theme_xlarge_width,max_viewport_height,theme_xlarge_height));
            theme = 3;
        }
		else if ( max_viewport_width >= theme_large_width && max_viewport_height >= theme_large_height ){
		    if (show_log) logChangeParadigm(theme, 2, String.format("width(%s)>=theme_large_width(%s) && height(%s)>=theme_large_height(%s)",max_viewport_width,theme_large_width,max_viewport_height,theme_large_height));
            theme = 2;
        }else if ( max_viewport_width >= theme_normal_width && max_viewport_height >= theme_normal_height)
		{
			if (show_log) logChangeParadigm(theme, 1, String.format("width(%s)>=theme_normal_width(%s) && height(%s)>=theme_normal_height(%s)",max_viewport_width,theme_normal_width,max_viewport_height,theme_normal_height));
			theme = 1;
		}
		else if ( max_viewport_width >= theme_small_width && max_viewport_height>= theme_small_height ){
		    if (show_log) logChangeParadigm(theme, 0, String.format("width(%s)>=theme_small_width(%s) && height(%s)>=theme_small_height(%s)",max_viewport_width,theme_small_width,max_viewport_height,theme_small_height));
            theme = 0;
        }
		// Band overrides run after the threshold choice. For example, 800x480 first gets phone
		// (0), then falls in the 700 to 1023 by 350 to 599 band and becomes hires (1).
		if(max_viewport_width >= 700 && max_viewport_width<theme_large_width && max_viewport_height>=350 && max_viewport_height<theme_large_height ){
			if (show_log) logChangeParadigm(theme, 1, String.format("width(%s)>=700 && width(%s)<theme_large_width(%s) && height(%s)>=350 && height(%s)<theme_large_height(%s)",max_viewport_width,max_viewport_width,theme_large_width,max_viewport_height,max_viewport_height,theme_large_height));
			theme = 1;
		}else if (max_viewport_width >=1500 && max_viewport_width<=theme_xlarge_width && max_viewport_height>=1000 && max_viewport_height<=theme_xlarge_height){
            if (show_log) logChangeParadigm(theme, 3, String.format("width(%s)>=1500 && width(%s)<=theme_xlarge_width(%s) && height(%s)>=1000 && height(%s)<=theme_xlarge_height(%s)",max_viewport_width,max_viewport_width,theme_xlarge_width,max_viewport_height,max_viewport_height,theme_xlarge_height));
            theme = 3;
        }
		// The diagonal decides last. For example, 1280x720 first gets tablet (2) and at 4.7 inches
		// drops to hires (1), while a 7 inch screen with phone or hires becomes tablet (2).
		if(screen_inches < mTabletMinInches && (theme == 2 || theme == 3) ){
			if (show_log) logChangeParadigm(theme, 1, String.format("screenInches(%s) < mTabletMinInches(%s) && theme == " + paradigmToStr(theme),screen_inches, mTabletMinInches));
			theme = 1;
		}
		if(screen_inches >= mTabletMinInches && (theme == 1 || theme == 0) ){
			if (show_log) logChangeParadigm(theme, 2, String.format("screenInches(%s) >= mTabletMinInches(%s) && theme == " + paradigmToStr(theme),screen_inches, mTabletMinInches));
			theme = 2;
		}
		return theme;
	}
	
	/**
	 * Diagonal from per-axis sizes: 960x640 pixels at 160 DPI gives 6 by 4 inches and sqrt(52),
	 * about 7.21 inches.
	 */
	public static double getInches(int x, int y, double xdpi, double ydpi){
    	return Math.sqrt(Math.pow((x/xdpi), 2) + Math.pow((y/ydpi), 2));
	}
	
	/**
	 * Unknown types fall back to the small size.
	 */
	private static Theme  getThemeSize(int type)
	{
		Theme theme;
		switch(type)
		{
		case 0:
			theme = new Theme(theme_small_width, theme_small_height);
			break;
		case 1:
			theme = new Theme(theme_normal_width, theme_normal_height);
			break;
		case 2:
			theme = new Theme(theme_large_width, theme_large_height);
			break;
        case 3:
            theme = new Theme(theme_xlarge_width, theme_xlarge_height);
            break;
		default:
			theme = new Theme(theme_small_width, theme_small_height);
			break;
		}
		return theme;
	}	
	
	private static double getScale(boolean show_log, int max_viewport_width, int max_viewport_height, double screen_inches, int theme)
	{		
		int theme_width = getThemeSize(theme).width;
		int theme_height = getThemeSize(theme).height;
		double scale = 1.0;	
		// The viewport is fitted only when the reference size does not fit or the paradigm is
		// hires (1); otherwise the scale stays 1.0.
		if(theme_width > max_viewport_width || theme_height > max_viewport_height || theme == 1)
		{			
			double scale_x = ((double)max_viewport_width) / theme_width;
			double scale_y = ((double)max_viewport_height) / theme_height;
			if(show_log)
			{
				Logger.info("[DISPLAY] scale width: " + scale_x);
				Logger.info("[DISPLAY] scale height: " + scale_y);
			}
			// The smaller ratio keeps the whole reference size inside the viewport, then a fixed
			// per-paradigm factor is applied, 0.95 for phone and tablet. For example, hires in
			// 1280x720 gives 1280/960 = 1.333 and 720/640 = 1.125, so 1.125 × 0.834375 ≈ 0.939.
			scale = scale_x < scale_y ? scale_x : scale_y;			
			if( theme == 3)
			{	
				scale *= 0.78125;	
			} 
        	else if( theme == 1)
			{	
				scale *= 0.8343750000000001;	
			} 
			else
			{
				scale *= 0.95;
			}
		}
		
		if(show_log) Logger.info("[DISPLAY] select scale: " + scale);
		return scale;
	}

    /**
     * Non-logging overloads for callers outside this class.
     */
    public static double getScale(int max_viewport_width, int max_viewport_height, double screen_inches, int theme)
    {
        return getScale(false,max_viewport_width,max_viewport_height,screen_inches,theme);
    }

    public static int getTheme(int max_viewport_width, int max_viewport_height, double screen_inches)
    {
        return getTheme(false, max_viewport_width, max_viewport_height, screen_inches);
    }
	
}
