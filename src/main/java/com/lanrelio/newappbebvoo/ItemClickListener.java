/*
 * Receives the grid position of the photo that was tapped.
 */
package com.lanrelio.newappbebvoo;

/**
 * Told when a photo of the gallery's grid is tapped.
 */
public interface ItemClickListener {

    void onPhotoClick(int position);
}
