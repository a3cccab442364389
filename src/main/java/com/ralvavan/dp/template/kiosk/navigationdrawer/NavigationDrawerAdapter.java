/*
 * Binds each NavigationDrawerItem in the given array to a row of the given layout, setting its
 * icon and title.
 */
package com.ralvavan.dp.template.kiosk.navigationdrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerItem> {

  private Context context;
  private int layoutResId;
  private NavigationDrawerItem[] items = null;

  /**
   * Constructor
   *
   * @param context
   * @param layoutResourceId
   * @param datas
   */
  public NavigationDrawerAdapter(Context context, int layoutResourceId, NavigationDrawerItem[] datas) {
    super(context, layoutResourceId, datas);
    this.layoutResId = layoutResourceId;
    this.context = context;
    this.items = datas;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    // Position indexes the array passed to the constructor.
    NavigationDrawerItem item = items[position];

    // A recycled row is reused as is; only a null convertView is inflated, without attaching it to
    // the parent.
    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(context);
      convertView = inflater.inflate(layoutResId, parent, false);
    }

    // The row layout must contain views with ids icon1 and text1. The icon comes from
    // NavigationDrawerFragment's shared cache keyed by resource id, and is null when the item's
    // icon id is not positive.
    final ImageView imageViewIcon = (ImageView) convertView.findViewById(android.R.id.icon1);
    imageViewIcon.setImageDrawable(NavigationDrawerFragment.getDrawerIcon(context, item.getIconResId()));

    TextView textViewText = (TextView) convertView.findViewById(android.R.id.text1);
    textViewText.setText(item.getTitle());

    return convertView;
  }

}
