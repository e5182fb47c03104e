/*
 * Supplies car images for a gallery that wraps around. With more than two cars the count is
 * reported as Integer.MAX_VALUE, and each position is reduced modulo the list size. Each view is a
 * new image view, dimmed when its car's mileage type differs from the selected one and made larger
 * when the parent is tagged "big". A cached image is set directly; otherwise the view starts empty
 * and is handed to ImageRunner.execute with the image name.
 */
package com.allanex.maengelreport.helpers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class CarSelectAdapter extends BaseAdapter {

    private ArrayList<HashMap<String, String>> cars;
    private Activity activity;
    private int mileageType;

    public CarSelectAdapter(Activity activity, ArrayList<HashMap<String, String>> cars, int mileageType) {
        this.activity = activity;
        this.cars = cars;
        this.mileageType = mileageType;
    }

    @Override
    public int getCount() {
        // Two or fewer cars are shown without wrapping; with 3 cars the count is
        // Integer.MAX_VALUE, so scrolling appears endless.
        return cars.size() > 2 ? Integer.MAX_VALUE : cars.size();
    }

    @Override
    public Object getItem(int position) {
        // With 3 cars, position 7 returns car 1.
        return cars.get(position % cars.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        position = position % cars.size();

        float density = this.activity.getResources().getDisplayMetrics().density;
        HashMap<String, String> car = (HashMap<String, String>) getItem(position);
        String imageName = car.get("imageName");
        ImageView imageView = new ImageView(activity);
        // Alpha 64 of 255 dims cars of another mileage type; parseInt throws if the car's
        // mileageType text is not a number.
        imageView.setAlpha(Integer.parseInt(car.get("mileageType")) != this.mileageType ? 64 : 255);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Sizes are in dp scaled by screen density; for example, density 2 gives 400 by 262 pixels
        // for "big" and 250 by 164 otherwise.
        if (parent != null && parent.getTag() instanceof String && parent.getTag().equals("big")) {

            imageView.setLayoutParams(new Gallery.LayoutParams((int) (200 * density), (int) (131 * density)));
        } else {
            imageView.setLayoutParams(new Gallery.LayoutParams((int) (125 * density), (int) (82 * density)));
        }
        // A new ImageRunner is created for each view.
        ImageRunner imageRunner = new ImageRunner(this.activity);
        String imagePath = imageRunner.getCachedImagePath(imageName, false);
        if (imagePath != null) {
            imageView.setImageBitmap(imageRunner.loadCachedImage(imagePath));
        } else {
            imageView.setImageBitmap(null);
            imageRunner.execute(imageView, imageName);
        }
        return imageView;
    }

    /**
     * Reduces a gallery position to an index into cars; for example, 5 with 3 cars gives 2.
     */
    public int checkPosition(int position) {
        return position % cars.size();
    }

}
