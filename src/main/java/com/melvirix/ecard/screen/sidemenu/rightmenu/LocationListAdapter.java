/*
 * Shows a list of location records (address and time) in a RecyclerView and, when a row is tapped,
 * centres the shared map held in RightSideMenuFragment.mGoogleMap on that record. Binding fills
 * the row's two text views and attaches a click listener. On a tap, the listener checks that both
 * coordinates are non-empty and that the GPS provider is enabled, parses the coordinates, moves
 * and zooms the map, clears it and adds one marker. The map field is static and set by the
 * fragment's onMapReady, so taps made before the map is ready change nothing. The list is kept by
 * reference, exactly as the caller passes it in.
 */
package com.melvirix.ecard.screen.sidemenu.rightmenu;

import android.content.Context;
import android.graphics.Color;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvirix.ecard.R;
import com.melvirix.ecard.common.LocationItem;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.touch.ItemTouchViewHolder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.ItemViewHolder> {
    /**
     * Log tag taken from the runtime class name.
     */
    private String TAG = getClass().getSimpleName();

    private ArrayList<LocationItem> mItems = new ArrayList<>();
    private Context mContext;
    private LocationManager locationManager;
    /**
     * These fields are shared by every row and hold whatever the most recent bind or tap wrote.
     */
    private String lat, lng;
    private LatLng latLng;

    /**
     * Caches the row's views and implements the touch callbacks: the row turns light grey when
     * selected and goes back to colour int 0 (fully transparent) when cleared.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        public final TextView location_adderss;
        public final TextView location_date_time;
        public final LinearLayout layout_location_item;

        public ItemViewHolder(View itemView) {
            super(itemView);

            this.location_adderss = (TextView) itemView.findViewById(R.id.location_adderss);
            this.location_date_time = (TextView) itemView.findViewById(R.id.location_date_time);
            this.layout_location_item = (LinearLayout) itemView.findViewById(R.id.layout_location_item);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(0);
        }
    }

    /**
     * The list is stored without copying, and it is dereferenced for logging, so passing null
     * throws NullPointerException here.
     */
    public LocationListAdapter(Context mContext, ArrayList<LocationItem> mItems) {
        this.mItems = mItems;
        Logger.debug(TAG, "mItems : " + mItems.toArray().toString());
        this.mContext = mContext;
    }

    public ArrayList<LocationItem> getLocationData() {
        return mItems;
    }

    /**
     * Only swaps the reference; nothing here notifies the RecyclerView of the change.
     */
    public void setLocationData(ArrayList<LocationItem> mItems) {
        this.mItems = mItems;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.location_list_item, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        // With an empty list nothing is bound, and the row keeps whatever text and listener it had
        // before.
        if (mItems.size() != 0) {
            lat = mItems.get(position).getLat();
            lng = mItems.get(position).getLng();

            // The click listener uses this field to check whether the GPS provider is enabled.
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

            holder.location_adderss.setText(mItems.get(position).getAddress());
            holder.location_date_time.setText(mItems.get(position).getTime());
            // The listener captures the bind-time position, which it uses to look up the item when
            // tapped.
            holder.layout_location_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debug(TAG, "layout_location_item onClick");
                    // Empty coordinate strings are skipped here; a non-empty string that is not
                    // numeric would still make parseDouble throw NumberFormatException.
                    if (mItems.get(position).getLat().length() != 0 && mItems.get(position).getLng().length() != 0) {
                        // If the GPS provider is off, the tap has no effect.
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            lat = mItems.get(position).getLat();
                            lng = mItems.get(position).getLng();

                            latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));

                            // mGoogleMap stays null until the fragment's onMapReady has run.
                            if (RightSideMenuFragment.mGoogleMap != null) {
                                RightSideMenuFragment.mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

                                // The map first jumps to the point and then animates to zoom level
                                // 15.
                                RightSideMenuFragment.mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(15.0F));

                                MarkerOptions markerOptions = new MarkerOptions();

                                // Clearing first removes earlier markers, so only the tapped
                                // location is marked.
                                RightSideMenuFragment.mGoogleMap.clear();

                                markerOptions.position(latLng);
                                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.asset));

                                // Opens the info window of the new marker straight away.
                                RightSideMenuFragment.mGoogleMap.addMarker(markerOptions).showInfoWindow();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        if (mItems != null)
            return mItems.size();
        return 0;
    }
}
