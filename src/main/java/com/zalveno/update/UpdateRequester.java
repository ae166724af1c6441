package com.zalveno.update;

import android.content.Context;
import android.os.Handler;

import app.api.request.BaseRequest;
import app.config.AppConfig;
import d.b.a.request.BaseModel;
import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;

import java.util.Map;

import org.json.JSONObject;

/**
 * A request to the update server: the command's name is the API name, the builder's parameters
 * follow. request() sends it and hands the answer to the given handler as
 * DownloadHandler.UPDATE_INFO, whose obj is the Result, or null when the check failed.
 */
public class UpdateRequester extends BaseRequest implements AppInstallCallback {
	private final UpdateCommand command;
	private final Map<String, String> params;
	private final Handler target;
	private final Result result = new Result();

	private UpdateRequester(Context context, UpdateCommand command, Map<String, String> params, Handler target) {
		super(context, AppConfig.getInstance());
		this.command = command;
		this.params = params;
		this.target = target;
	}

	public static void request(UpdateCommand command, Handler handler, Map<String, String> params) {
		UpdateRequester request = new UpdateRequester(ZLDownloadServices.instance, command, params, handler);
		request.execute(new ApiRequest(request));
	}

	@Override
	protected String getApiName() {
		return command.name();
	}

	@Override
	protected void addParams(Map<String, String> params) {
		params.putAll(this.params);
	}

	@Override
	public Result getResult() {
		return result;
	}

	@Override
	public void onDataLoaded(Request request) {
		target.obtainMessage(DownloadHandler.UPDATE_INFO, result).sendToTarget();
	}

	@Override
	public void onProtocolFailed(Request request) {
		target.obtainMessage(DownloadHandler.UPDATE_INFO).sendToTarget();
	}

	@Override
	public void onHttpFailed(Request request) {
		target.obtainMessage(DownloadHandler.UPDATE_INFO).sendToTarget();
	}

	/**
	 * The server's answer: the URL of the newer apk, or none when this version is current.
	 */
	public static class Result extends BaseModel {
		private String downloadUrl;

		@Override
		public boolean readJson(JSONObject json) {
			if (!super.readJson(json)) {
				return false;
			}
			downloadUrl = json.optString("downloadUrl", null);
			return true;
		}

		public String getDownloadUrl() {
			return downloadUrl;
		}
	}
}
