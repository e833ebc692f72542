/*
 * Right-hand drawer screen that shows a Google map beside a list of location records fetched from
 * the server. onCreate starts a GPSManager (stopped again in onDestroy) and overrides the locale.
 * onCreateView inflates the layout, stores several views and the MapView in static fields, starts
 * the asynchronous map load and sends a POST for the location list. When the map is ready,
 * onMapReady stores it in the static mGoogleMap, which LocationListAdapter later uses, and centres
 * it on the GPSManager's position. The server response fills mLocationData and attaches a new
 * LocationListAdapter to the RecyclerView.
 */
package com.melvirix.ecard.screen.sidemenu.rightmenu;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.common.GPSManager;
import com.melvirix.ecard.common.LocationItem;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.network.ApiRequest;
import com.melvirix.ecard.network.ResponseListener;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.util.EcardUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RightSideMenuFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback {
    private String TAG = getClass().getSimpleName();

    /**
     * These are static so other classes can reach them without a fragment reference; each new view
     * creation overwrites them.
     */
    public static MapView mMapView;
    public static LinearLayout gps_check_layout;
    public static LinearLayout location_list_map_layout;
    public static LinearLayout security_mode_layout;
    public static TextView gps_check_msg;

    private ImageView side_back_btn;
    private Context mContext;

    private GPSManager mGPSManager;
    private RequestQueue mDataRequestQueue;

    /**
     * Assigned in onMapReady and read by LocationListAdapter's row clicks.
     */
    public static GoogleMap mGoogleMap;

    private RecyclerView location_list;
    private LocationListAdapter mLocationListAdapter;
    private TextView position_data_msg;

    /**
     * The response handler only appends to this list and never clears it.
     */
    private ArrayList<LocationItem> mLocationData = new ArrayList<>();

    public static RightSideMenuFragment newInstance(int page) {
        return new RightSideMenuFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "RightSideMenuFragment onCreate");
        // Everything below, and the request and GPS helpers, use the hosting activity as the
        // context.
        mContext = getActivity();
        mDataRequestQueue = MyApplication.getRequestQueue(mContext);
        mGPSManager = new GPSManager(mContext);
        // Started here so that onMapReady can read a position; onDestroy stops it.
        mGPSManager.start();

        /** 다국어 설정 시작 **/
        Locale locale = new Locale("en_US");
        // Sets the JVM default locale and the resources configuration, which affects how later
        // resources are resolved.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        mContext.getResources().updateConfiguration(config, mContext.getResources().getDisplayMetrics());
        /** 다국어 설정 끝 **/
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "RightSideMenuFragment onCreateView");
        // The root view gets this click listener, but its id matches no case in onClick, so taps
        // on the background do nothing.
        View view = inflater.inflate(R.layout.fragment_right_side_menu, null);
        view.setOnClickListener(this);

        location_list = (RecyclerView) view.findViewById(R.id.location_list);

        gps_check_layout = (LinearLayout) view.findViewById(R.id.gps_check_layout);

        location_list_map_layout = (LinearLayout) view.findViewById(R.id.location_list_map_layout);
        security_mode_layout = (LinearLayout) view.findViewById(R.id.security_mode_layout);
        gps_check_layout.setOnClickListener(this);
        position_data_msg = (TextView) view.findViewById(R.id.position_data_msg);
        /** 구글맵 **/
        try {
            mMapView = (MapView) view.findViewById(R.id.google_map);
            // A MapView needs its host's lifecycle calls passed to it: onCreate here and onResume
            // in onResume.
            mMapView.onCreate(savedInstanceState);

            // Map setup continues in onMapReady once the map is available.
            mMapView.getMapAsync(this);

            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        /** 구글맵 **/

        side_back_btn = (ImageView) view.findViewById(R.id.side_back_btn);
        side_back_btn.setOnClickListener(this);

        gps_check_msg = (TextView) view.findViewById(R.id.gps_check_msg);
        // The list request is sent on every view creation.
        LocationListLoadSend();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        // Null if map setup failed in onCreateView.
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        mGPSManager.stop();
        super.onDestroy();
    }

    /**
     * The cast throws ClassCastException if the host is not a MainActivity.
     */
    MainActivity parent() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.side_back_btn:
                parent().drawer_layout.closeDrawers();
                break;
            case R.id.gps_check_layout:
                // The settings screen opens only when intBleMode is not 1.
                if (MainActivity.mCardDeviceData.intBleMode != 1) {
                    Intent enableGps = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    mContext.startActivity(enableGps);
                }
                break;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            // Uses whatever position the GPSManager reports at the moment the map becomes ready.
            LatLng location = new LatLng(mGPSManager.getLatitude(), mGPSManager.getLongitude());
            mGoogleMap = googleMap;
            mGoogleMap.setMapType(1);

            mGoogleMap.setTrafficEnabled(true);
            mGoogleMap.setIndoorEnabled(true);
            mGoogleMap.setBuildingsEnabled(true);
            mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
            // Both permissions must be granted before the my-location layer is switched on;
            // setMyLocationEnabled would otherwise throw the SecurityException that is caught
            // below.
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.app.ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mGoogleMap.setMyLocationEnabled(true);
            }

            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(location));

            // Zooms to 15 only when latitude and longitude differ: 37.5/127.0 zooms in, while
            // 0.0/0.0 keeps the default zoom.
            if (Double.compare(location.latitude, location.longitude) != 0)
                mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(15.0F));

            mGoogleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    // Removes markers added by list taps; returning false lets the map's default
                    // behaviour, centring on the user, go ahead.
                    mGoogleMap.clear();
                    return false;
                }
            });
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private void LocationListLoadSend() {
        LocationListLoad(new ResponseListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.debug(TAG, "onErrorResponse " + error.toString());
            }

            @Override
            public void onResponse(Object response) {
                Logger.debug(TAG, "onResponse " + response.toString());

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    // A result of "200" counts as success; with count "0" the list is hidden and
                    // the no-data message is shown.
                    if ("200".equals(jsonObject.getString("result"))) {
                        if ("0".equals(jsonObject.getString("count"))) {
                            location_list.setVisibility(View.GONE);
                            position_data_msg.setVisibility(View.VISIBLE);
                        } else {
                            location_list.setVisibility(View.VISIBLE);
                            position_data_msg.setVisibility(View.GONE);

                            JSONArray mJsonArray = jsonObject.getJSONArray("items");

                            // Each item needs the keys address, time, lat and lng; a missing key
                            // throws JSONException, which ends parsing before the adapter is set.
                            for (int i = 0; i < mJsonArray.length(); i++) {
                                LocationItem mLocationItem = new LocationItem();
                                JSONObject object = mJsonArray.getJSONObject(i);

                                mLocationItem.setAddress(object.getString("address"));
                                mLocationItem.setTime(object.getString("time"));
                                mLocationItem.setLat(object.getString("lat"));
                                mLocationItem.setLng(object.getString("lng"));

                                mLocationData.add(mLocationItem);
                            }

                            // A new adapter is built on the same accumulated list each time a
                            // non-empty response arrives.
                            mLocationListAdapter = new LocationListAdapter(mContext, mLocationData);
                            location_list.setAdapter(mLocationListAdapter);
                            location_list.setLayoutManager(new LinearLayoutManager(mContext));
                        }
                    } else {
                        // Any other result code and its message are passed to the shared
                        // server-error handler.
                        EcardUtils.handleServerError(mContext, jsonObject.getString("result"), jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void LocationListLoad(ResponseListener mResponseListener) {
        ApiRequest locationListReq = new ApiRequest(mContext, Request.Method.POST, "https://service.example/api/positionlist", null, mResponseListener);
        // Volley sends the request asynchronously and delivers the outcome to the listener built
        // in LocationListLoadSend.
        mDataRequestQueue.add(locationListReq);
    }
}
