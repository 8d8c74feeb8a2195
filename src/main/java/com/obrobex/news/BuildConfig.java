package com.obrobex.news;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
