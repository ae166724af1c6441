/*
 * A single shared factory that builds Page objects and reads their JSON layouts from app assets.
 * Each page type is paired with a layout file and initialised through init(provider, layout). The
 * exception is createHomePage, which only picks a class from the configured home type and
 * remembers the metro and user-app pages for the getters. An action type with no case, or an
 * unknown home type, yields null.
 */
package com.zalveno.qdguanghan.page;

import android.content.Context;
import android.content.res.AssetManager;

import app.config.AppConfig;
import sdk.common.net.protocol.api.model.CategoryModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class PageFactory {
	private static PageFactory instance = new PageFactory();
	
	public static PageFactory getInstance() {
		return instance;
	}
	
	private PageFactory() {}
	
	/**
	 * Returns null on any read or parse error, and callers pass that null straight into page.init.
	 */
	public static JSONObject readJsonAsset(Context context, String fileName) {  
        StringBuilder builder = new StringBuilder();
        try {  
            //首先获取assets资产管理器  
            AssetManager assetManager = context.getAssets();  
            //通过管理器打开文件并读取  
            InputStream inputStream = assetManager.open(fileName);  
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));  
            try {
            String line = "";  
            // readLine drops line terminators, so the lines are concatenated into one string
            // before parsing.
            while ((line = bufferedReader.readLine()) != null)  
                builder.append(line);  
            return new JSONObject(builder.toString());
            } finally {
                // Closing the buffered reader also closes the wrapped asset stream; a failure to
                // close is ignored.
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {
                }
            }
        } catch (JSONException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
        return null;  
    }
	/**
	 * Builds the same page and layout as the Ali action, but without a content provider.
	 */
	public Page createMetro4Page(Context context)
	{
		Page page  = new TaobaoShortcutPage(context);
		 JSONObject layoutJO = readJsonAsset(context, "layout_metro_4.json");
		 page.init(null, layoutJO);
		return page;
	}
	/**
	 * Each field holds the most recent page of its kind and is overwritten by later calls; it
	 * stays null until that home type has been created.
	 */
	private AppPageEx metroPage = null;
	private UserAppPage lastPage = null;
	public Page createHomePage(Context context)
	{
		Page page = null;
		// Types 0, 1 and 2 map to the three app page classes; any other value returns null. This
		// method does not call init, so callers must.
		switch (AppConfig.getInstance().getHomePageType()) {
		case 0:
			page = new AllAppPage(context);
			break;
		case 1:
			page = metroPage = new AppPageEx(context);
			break;
		case 2:
			page = lastPage = new UserAppPage(context);
			break;
		default:
			break;
		}
		
		
		return page;
	}
	
	public AppPageEx getMetroPage()
	{
		return this.metroPage;
	}
	
	public UserAppPage getLastPage()
	{
		return this.lastPage;
	}
	
	public Page createMetro5Page(Context context)
	{
		Page page  = new ManagePage(context);
		JSONObject layoutJO = readJsonAsset(context,"layout_metro_5.json");
		page.init(null, layoutJO);
		return page;
	}

	/**
	 * cp must be non-null, because its action type is read before anything else.
	 */
	public Page createPageForAction(final Context context, CategoryModel.ContentProvider cp) {
		Page page = null;
		JSONObject layoutJO = null;
		String layoutJSonName = "";
		System.out.println("------------jdoe actType: " + cp.getActionType());
		switch (cp.getActionType()) {
		case Ali:
			page = new TaobaoShortcutPage(context);
			layoutJSonName = "layout_metro_4.json";
			layoutJO = readJsonAsset(context, layoutJSonName);
			break;
		case getChannel:
		case getMenu:
		case Search:
		case ShowApps:
		case ShowEntries:
				layoutJO = readJsonAsset(context, "layout_metro_1.json");
				page = new ContentPage(context);
			break;
		case LocalApps:
			layoutJSonName = "layout_metro_2.json";
			layoutJO = readJsonAsset(context, layoutJSonName);
			// The home page class follows the config, not the action; if the config type is
			// unknown, page is null and init is skipped.
			page = createHomePage(context);
			break;
			
		case MySpace:
			
			layoutJSonName = "layout_metro_3.json";
			layoutJO = readJsonAsset(context, layoutJSonName);
			page = new UserCenterPage(context);
			break;

		default:
			break;
		}
		// Initialised once here with the provider and the layout, which may be null if the asset
		// failed to load.
		if(page != null){
			page.init(cp, layoutJO);
		}
		return page;
	}
}
