/*
 * Resolves drawable resource IDs and a font color from the theme name saved in the
 * "custom_soft_parameter" preferences, falling back to the soft_theme string.
 */
package com.obrobex.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.obrobex.news.R;

public class ImageService {
	public static int GetImageIDByName(String ImageName,Context context)
	{
		int id = 0;
		
		try
		{
			Class<R.drawable> aClass=R.drawable.class;
			// The plain ID is read first so it is kept if the themed name below has no field, e.g.
			// theme "Mobile_Blue" with "logo" tries "mobile_blue_logo"; if the plain name is
			// missing too, 0 is returned.
			id=aClass.getField(ImageName).getInt(null);
			
			SharedPreferences preferences = context
					.getSharedPreferences("custom_soft_parameter", Context.MODE_PRIVATE);
			String theme=preferences.getString("soft_theme", context.getString(R.string.soft_theme));
			String themeImage=theme.toLowerCase()+"_"+ImageName;
			id=aClass.getField(themeImage).getInt(null);
		}
		catch(Exception ex)
		{
			
		}
		return id;
	}
	
	public static int GetFontColor(Context context)
	{
		SharedPreferences preferences = context
				.getSharedPreferences("custom_soft_parameter", Context.MODE_PRIVATE);
		String theme=preferences.getString("soft_theme", context.getString(R.string.soft_theme));
		int color=Color.WHITE;
		// The theme is compared lower-cased; any theme other than mobile_apple yields white.
		if(theme.toLowerCase().equals("mobile_blue"))
		{
			color=Color.WHITE;
		}
		else if(theme.toLowerCase().equals("mobile_apple"))
		{
			color=Color.argb(255, 23, 74, 140);
		}
		
		return color;
	}
}
