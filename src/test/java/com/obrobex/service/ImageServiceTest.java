/*
 * Checks ImageService's theme lookup. With no soft_theme saved, names resolve to plain drawable
 * IDs, an unknown name gives 0 and the font colour is white. After Mobile_Apple is saved, the
 * colour becomes argb(255, 23, 74, 140), and a name with no themed drawable falls back to the
 * plain one.
 */
package com.obrobex.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;

import com.obrobex.news.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageServiceTest {

    @Test
    public void themePicksImagesAndFontColor() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(R.drawable.title_bg, ImageService.GetImageIDByName("title_bg", context));
        assertEquals(0, ImageService.GetImageIDByName("no_such_image", context));
        assertEquals(Color.WHITE, ImageService.GetFontColor(context));

        // commit() writes synchronously, so the lookups below already see the theme.
        context.getSharedPreferences("custom_soft_parameter", Context.MODE_PRIVATE).edit()
                .putString("soft_theme", "Mobile_Apple").commit();
        // there is no mobile_apple_login_bg, so the plain one stays
        assertEquals(R.drawable.login_bg, ImageService.GetImageIDByName("login_bg", context));
        assertEquals(Color.argb(255, 23, 74, 140), ImageService.GetFontColor(context));
    }
}
