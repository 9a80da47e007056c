/*
 * Opens CameraActivity for the "takePicture" action through the base Plugin flow; any other action
 * yields no intent and is reported unhandled.
 */
package com.sydazo.multistop.plugins;

import android.content.Intent;

import com.sydazo.multistop.plugins.camera.CameraActivity;

import org.json.JSONArray;

public class CameraPlugin extends Plugin {
    @Override
    protected Intent initialize(String action, JSONArray args) {
        Intent intent = null;
        if (action.equals("takePicture")) intent = new Intent(this.cordova.getActivity(), CameraActivity.class);
        return intent;
    }
}
