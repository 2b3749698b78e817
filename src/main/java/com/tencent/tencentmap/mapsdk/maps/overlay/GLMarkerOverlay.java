/*
 * Draws a bitmap icon as an OpenGL textured marker at a geographic position. Setters may run away
 * from the GL thread: the bitmap and its cache key are shared under bitmapLock, and a new position
 * is staged in pendingPosition until drawing commits it. draw first runs updateTexture, which
 * builds or reuses a texture through mapView.textureCache keyed by the icon key. It then runs
 * drawMarker, which commits the position, projects it to rotated screen coordinates and applies
 * rotation, alpha and any animation before drawing the texture. Nothing is drawn until a bitmap
 * has produced a texture.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;

import com.tencent.map.gl.TextureUtils;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerAnimationListener;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

import javax.microedition.khronos.opengles.GL10;

/**
 * GLMarkerOverlay 常规Marker，在OpenGL层上绘制的
 *
 *
 */
public class GLMarkerOverlay extends GLOverlay {
    /**
     * Stays null until updateTexture sees a bitmap. drawMarker, onTap and the size getters depend
     * on it.
     */
    protected GLTexture texture = null;
    // ! bitmap是updateBitmap最新提交的
    protected Bitmap bitmap = null;
    /**
     * Set under bitmapLock when a live bitmap arrives. updateTexture clears it once the new image
     * is uploaded or found in the cache.
     */
    private boolean bitmapDirty = false;
    // ! bitmap及其key的锁，draw过程中用的
    protected byte[] bitmapLock = new byte[0];

    /**
     * Kept within 0 to 1 by setAnchor and passed to the texture on every updateTexture.
     */
    private float anchorU = 0.5f;
    private float anchorV = 0.5f;
    private float rotateAngle = 0.0f;
    // ! iconKey由bmp的信息拼成，在setBitmap或setIconKey时更新
    protected String iconKey = null;
    /**
     * Snapshot of iconKey taken when the texture was built or refreshed. It is the key actually
     * used with the texture cache.
     */
    private String cachedIconKey = null;
    public int iconWidth = 0;
    public int iconHeight = 0;

    /**
     * Position handoff: setPosition fills pendingPosition and sets this flag, and
     * commitPendingPosition copies the value into position during drawing.
     */
    private boolean positionDirty = false;
    protected GeoPoint position = null;
    protected GeoPoint pendingPosition = null;
    /**
     * Used only as the end point when hitTestAnimation starts the animation.
     */
    protected GeoPoint targetPosition = null;
    protected float alpha = 1.0f;

    public boolean needsRedraw = false;
    /**
     * When true, drawMarker places the icon at the controller's cached center instead of at
     * position.
     */
    public boolean useTargetPosition = false;
    protected MapOverlayView mapView = null;
    public Marker marker = null;
    private MarkerAnimationListener listener = null;

    private Animation2 animation = null;

    public GLMarkerOverlay(MapOverlayView glview) {
        mapView = glview;
    }

    public void setOptions(MarkerOptions markOpts) {
        if (markOpts != null) {
            GeoPoint geoPostion = GeoUtils.toGeoPoint(markOpts.getPosition());
            setPosition(geoPostion);
            setAnchor(markOpts.getAnchorU(), markOpts.getAnchorV());
            setVisible(markOpts.isVisible());
            setRotateAngle(markOpts.getRotateAngle());
            setIcon(markOpts.getIcon());
            setAlpha(markOpts.getAlpha());
        }
    }

    public void setIcon(BitmapDescriptor iconDesc) {
        // If the descriptor has no formatter, the icon is left unchanged. updateBitmap stores a
        // key derived from the bitmap, then setIconKey replaces it with the formatter's key, so
        // the formatter key is the one used.
        BitmapFormatter bmpFormat = iconDesc.getFormater();
        if (bmpFormat != null) {
            Bitmap bmpMarker = bmpFormat.createBitmap(mapView.getContext());
            updateBitmap(bmpMarker);
            setIconKey(bmpFormat.getKey());
        }
    }

    public void setPosition(GeoPoint geo) {
        // A null point is ignored. The coordinates are copied, so later changes to the caller's
        // GeoPoint do not move the marker.
        if (geo != null) {
            if (pendingPosition == null) {
                pendingPosition = new GeoPoint(geo.getLatitudeE6(), geo.getLongitudeE6());
            } else {
                pendingPosition.setLatitudeE6(geo.getLatitudeE6());
                pendingPosition.setLongitudeE6(geo.getLongitudeE6());
            }
            markPositionDirty();
        }
    }

    protected void commitPendingPosition() {
        // Runs only when a staged position exists. It reuses the position object and then drops
        // pendingPosition, so the next setPosition allocates a fresh one.
        if (positionDirty && pendingPosition != null) {
            if (position == null) {
                position = new GeoPoint(pendingPosition.getLatitudeE6(), pendingPosition.getLongitudeE6());
            } else {
                position.setLatitudeE6(pendingPosition.getLatitudeE6());
                position.setLongitudeE6(pendingPosition.getLongitudeE6());
            }
            positionDirty = false;
            pendingPosition = null;
        }
    }

    public GeoPoint getPosition() {
        return position;
    }

    public void setRotateAngle(float fAngle) {
        rotateAngle = fAngle;
    }

    public void setAnchor(float fU, float fV) {

        // Clamps each anchor into 0 to 1. For example, setAnchor(1.3f, -0.2f) stores 1 and 0.
        if (fU > 1) {
            fU = 1;
        } else if (fU < 0) {
            fU = 0;
        }

        if (fV > 1) {
            fV = 1;
        } else if (fV < 0) {
            fV = 0;
        }
        anchorU = fU;
        anchorV = fV;
    }

    private void setIconKey(String strkey) {
        synchronized (bitmapLock) {
            iconKey = strkey;
        }
    }

    protected void setBitmap(Bitmap bmp) {
        synchronized (bitmapLock) {
            bitmap = bmp;
            // 用bitmap的描述、hashCode、尺寸和中心像素拼出纹理缓存key
            this.iconKey = bmp.toString();
            this.iconKey = this.iconKey.replace("android.graphics.Bitmap", "");
            int ibmpwidth = bmp.getWidth();
            int ibmphigh = bmp.getHeight();
            this.iconKey += "@" + bmp.hashCode() + "@" + ibmpwidth + "@" + ibmphigh
                    + "@" + bmp.getRowBytes();
            this.iconKey += "@" + bmp.getPixel(ibmpwidth / 2, ibmphigh / 2);
        }
    }

    public void updateBitmap(Bitmap bmp) {
        // A null bitmap is ignored and leaves the current image and key in place.
        if (bmp != null) {
            setBitmap(bmp);
            markBitmapDirty();
        }
    }

    public void markBitmapDirty() {
        synchronized (bitmapLock) {
            // A missing or recycled bitmap does not set the flag, so updateTexture will not upload
            // it.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmapDirty = true;
            }
        }
    }

    public void markPositionDirty() {
        if (pendingPosition != null) {
            positionDirty = true;
        }
    }

    protected void drawMarker(GL10 gl) {
        boolean boVisible = isVisible();
        // Nothing is drawn until updateTexture has built a texture, and the staged position is
        // committed before position is read.
        if (boVisible && texture != null) {
            commitPendingPosition();
            if (position != null) {
                gl.glPushMatrix();
                // Loading the identity makes the translation start from screen origin rather than
                // from any matrix left by earlier drawing.
                gl.glLoadIdentity();

                MapCameraController ctrl = mapView.getMapController();
                ScreenPoint p;
                if (useTargetPosition) {
                    p = ctrl.mapPixelToRotatedScreen(ctrl.geoToMapPixel(ctrl.getCachedCenter(), null), null);
                } else {
                    p = ctrl.mapPixelToRotatedScreen(ctrl.geoToMapPixel(position, null), null);
                }
                double x = p.screenX;
                // Flips the screen y to point up. With halfScreenHeight 960 and screenY 300, y is
                // 1620.
                double y = TextureUtils.halfScreenHeight * 2 - p.screenY;

                gl.glTranslatef((float) x, (float) y, 0.0f);
                // Rotation is applied only for a non-zero own angle. It then adds the map's
                // rotation and turns about the negative z axis, so an unrotated marker ignores map
                // rotation.
                if (rotateAngle != 0) {
                    gl.glRotatef(rotateAngle + ctrl.getRotateAngle(), 0, 0, -1.0f);
                }

                boolean boSetAlpha = false;
                if (alpha != 1.0f) {
                    // Writes alpha into all four channels, which scales the color together with
                    // the opacity.
                    gl.glColor4f(alpha, alpha, alpha, alpha);
                    boSetAlpha = true;
                }

                // 有动画时返回true，绘制后需恢复颜色
                boolean boAnimate = updateAnimation(gl);

                texture.draw(gl);
                gl.glPopMatrix();

                // Restores opaque white whenever alpha or an animation may have changed the
                // current color.
                if (boSetAlpha || boAnimate) {
                    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                }
            }
        }
    }

    public void updateTexture(GL10 gl) {

        // First build: a cached texture id of 0 means no texture is stored under the key. The new
        // texture then uploads the bitmap and its id is registered under that key.
        if (texture == null) {
            synchronized (bitmapLock) {
                if (bitmap != null) {

                    cachedIconKey = iconKey;
                    String strIconId = getIconCacheKey();

                    int texName = mapView.textureCache.getTextureId(strIconId);
                    texture = new GLTexture(gl, bitmap, anchorU, anchorV, texName);
                    if (texName == 0) {
                        mapView.textureCache.putTextureId(strIconId, texture.getTextureId());
                    }
                    this.iconWidth = bitmap.getWidth();
                    this.iconHeight = bitmap.getHeight();
                }
            }
        } else {
            texture.setAnchor(anchorU, anchorV);
            synchronized (bitmapLock) {
                // A changed bitmap is taken from the cache when its key is already there.
                // Otherwise it is uploaded into the existing texture, and the method returns so
                // the lookup below is skipped.
                if (bitmapDirty && bitmap != null && !bitmap.isRecycled()) {
                    bitmapDirty = false;
                    cachedIconKey = iconKey;
                    String strIconId = getIconCacheKey();
                    int texName = mapView.textureCache.getTextureId(strIconId);
                    if (texName == 0) {
                        texture.loadBitmap(gl, bitmap);
                        mapView.textureCache.putTextureId(strIconId, texture.getTextureId());
                    } else {
                        texture.setTextureId(texName);
                    }
                    this.iconWidth = bitmap.getWidth();
                    this.iconHeight = bitmap.getHeight();
                    return;
                }
            }

            // With no new bitmap, the cache is checked again each frame. If the key now maps to 0,
            // the current bitmap is uploaded again and its id registered.
            String strIconId = getIconCacheKey();
            int texName = mapView.textureCache.getTextureId(strIconId);
            if (texName == 0) {
                texture.loadBitmap(gl, bitmap);
                mapView.textureCache.putTextureId(strIconId, texture.getTextureId());
                this.iconWidth = bitmap.getWidth();
                this.iconHeight = bitmap.getHeight();
            } else {
                texture.setTextureId(texName);
            }
        }
    }

    private String getIconCacheKey() {
        // Before any key is known, the overlay id gives a per-overlay fallback such as
        // "GLMarkerOverlay--1".
        return null != cachedIconKey ? cachedIconKey : "GLMarkerOverlay-" + overlayId;
    }

    /**
     * 绘制
     *
     * @param gl GL对象
     */
    @Override
    public void draw(GL10 gl) {
        // updateTexture must run first, because drawMarker skips drawing while the texture is
        // null.
        updateTexture(gl);
        drawMarker(gl);
    }

    /**
     * 点击检测
     *
     * @return 是否点中，没有纹理时返回false
     */
    @Override
    public boolean onTap(float x, float y) {
        MapCameraController ctrl = mapView.getMapController();
        // Projects the committed position, not the target center, and lets the texture test the
        // touch against that point. It returns false while no texture exists.
        ScreenPoint p = ctrl.mapPixelToRotatedScreen(ctrl.geoToMapPixel(position, null), null);
        return (texture == null) ? false : texture.hitTest(x, y, p);
    }

    /**
     * The three size getters read the texture, so they are valid only after updateTexture has
     * created one.
     */
    public float getTextureWidth() {
        return texture.getWidth();
    }

    public float getTextureHeight() {
        return texture.getHeight();
    }

    public float getTextureDepth() {
        return texture.getDepth();
    }

    /**
     * 是否可见
     *
     * @return 可见 true
     * @return 不可见 false
     */
    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void release() {
    }

    @Override
    public void release2() {

        // Drops the view, position and texture. The marker must not be drawn or tapped after this.
        mapView = null;
        position = null;
        texture = null;
    }

    /**
     * 改变可见状态
     *
     * @param isVisible 可见与否
     */
    @Override
    public void setVisible(boolean isVisible) {
        this.visible = isVisible;
    }

    /**
     * 设置动画
     */
    public void setAnimation(Animation2 animate) {
        this.animation = animate;
        // Installs the internal listener, so start and end events reach onAnimationEnded and the
        // external listener.
        if (null != animation)
            animation.setAnimationListener(animationListener);
    }

    /**
     * @Description 以当前位置和目标位置启动动画
     * @return 没有设置动画时返回false，否则返回动画启动的结果
     */
    public boolean hitTestAnimation() {
        // Animates from the committed position to targetPosition.
        return (animation == null) ? false : animation.start(position, targetPosition);
    }

    /**
     * @Description 当有动画时，动画被update 当没有赋值动画时 不响应
     * @return False 没有赋值动画 True 有动画
     */
    protected boolean updateAnimation(GL10 gl) {

        // Updates the animation with the current position on every drawn frame. While it is
        // running, it calls the controller's startActionQueue. It returns true whenever an
        // animation is set, even a finished one, so drawMarker resets the color.
        if (animation != null) {
            this.animation.update(gl, this.position);
            boolean isAnimRunning = this.animation.isRunning();
            if (isAnimRunning) {
                mapView.getMapController().startActionQueue();
            }
            return true;
        }

        return false;
    }

    protected void onAnimationEnded() {
    }

    // 动画开始或结束回调
    private Animation2.AnimationListener animationListener = new Animation2.AnimationListener() {

        @Override
        public void onAnimationEnd() {
            // The subclass hook runs before the external listener is notified.
            onAnimationEnded();

            if (null != listener) {
                listener.onAnimationEnd();
            }
        }

        @Override
        public void onAnimationStart() {
            if (null != listener) {
                listener.onAnimationStart();
            }
        }
    };

    /**
     * 设置marker 动画监听器
     */
    public void setListener(MarkerAnimationListener newListener) {
        this.listener = newListener;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }
}
