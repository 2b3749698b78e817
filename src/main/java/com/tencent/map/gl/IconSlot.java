/*
 * Keeps a normal and an optional focus icon for one slot, each an IconState holding a bitmap, an
 * id string and a layout value. Lookups pick the focus state only when focus is asked for and one
 * is set, else the normal one. prepareTexture reuses its IconTexture while the overlay view's
 * texture cache still maps the icon id to the same texture id, and builds a new one otherwise.
 */
package com.tencent.map.gl;

import android.graphics.Bitmap;

import com.tencent.tencentmap.mapsdk.maps.overlay.IconTexture;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapOverlayView;

import javax.microedition.khronos.opengles.GL10;

public class IconSlot {
    static public class IconState {
        public Bitmap bitmap;
        protected String iconId;
        protected int layout;
        protected IconTexture texture; 
        
        public IconTexture prepareTexture(GL10 gl, MapOverlayView overlayView) {
            int texID = overlayView.textureCache.get(iconId);
            // Rebuilds when there is no texture yet, when the cache has no id (0), or when the
            // cached id differs from the held one; e.g. held 5 and cached 7 gives a new
            // IconTexture built with 7.
            if (texture == null || texID==0 || texture.getTextureId() != texID) {
                texture = new IconTexture(gl, bitmap, layout, texID);
                // The id is written back only when the cache had none, so later lookups for the
                // same iconId reuse it.
                if (texID == 0) {
                    overlayView.textureCache.put(iconId, texture.getTextureId());
                }
            }
            
            return texture;
        }
    }

    protected IconState normalIcon; 
    protected IconState focusIcon;
    
    public float alpha = 0.0f;
    public boolean visible = false;					// 是否可见

    public void setIcon(boolean isFocus, Bitmap icon, String iconId, int layout) {
        // A null bitmap or id leaves the previously set state in place.
        if (icon == null || iconId == null)
            return;
        
        IconState iconState = new IconState();
        iconState.bitmap = icon;
        iconState.iconId = iconId;
        iconState.layout = layout;
        
        if (isFocus) {
            this.focusIcon = iconState;
        }
        else {
            this.normalIcon = iconState;
        }
    }
    
    public IconTexture getTexture(GL10 gl, MapOverlayView overlayView, boolean isFocus) {
        IconState iconState = normalIcon;
        if (isFocus && focusIcon != null) {
            iconState = focusIcon;
        }
        
        // Returns null when no normal icon is set and the focus one is not chosen.
        return iconState != null ? iconState.prepareTexture(gl, overlayView) : null;
    }
    
    public IconSlot.IconState getIconState(boolean isFocus) {
        IconSlot.IconState iconState = normalIcon;
        if (isFocus && focusIcon != null) {
            iconState = focusIcon;
        }
        return iconState;
    }
}
