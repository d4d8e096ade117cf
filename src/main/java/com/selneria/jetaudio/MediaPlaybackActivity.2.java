package com.selneria.jetaudio;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import unnamed.AppUtils;
import unnamed.ColorUtils2;
import unnamed.ColorUtils3;
import unnamed.PaletteExtractor;

public class MediaPlaybackActivity extends Activity_Base implements DialogInterface.OnDismissListener,
        GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener,
        View.OnCreateContextMenuListener, View.OnLongClickListener, Animation.AnimationListener, SeekBar.OnSeekBarChangeListener {

    private int controlsColor;
    private int backgroundMode;
    private int themeMode;
    private View bottomPanel;
    private View bottomBarLeft;
    private View bottomBarRight;
    private View controlsView2;
    private View extraPanelA;
    private View controls2Layout;
    private View albumArtContainer;
    private ImageView albumArtView2;
    private Bitmap albumArt2;
    private Bitmap backgroundBitmap;

    private void applyThemeColors(Bitmap bitmap) {
        try {
            int defaultColor = ColorUtils2.defaultColor();
            int orientation = getResources().getConfiguration().orientation;
            boolean noArt = true;
            // noArt ends up false only when albumArt2 fails AppUtils.isUsable and a bitmap was
            // passed in; every other combination, including a null bitmap, takes the no-art
            // branches below.
            if (!AppUtils.isUsable(albumArt2) && bitmap != null) {
                noArt = false;
            }

            View panel = bottomPanel;
            View container = albumArtContainer;
            // Nothing is recoloured until both the panel and the art container exist; an early
            // call leaves the current colours untouched.
            if (panel == null || container == null) {
                return;
            }

            // themeMode picks the styling family: 0, 1, 2 and 6 use a translucent panel over the
            // art, 3 a gradient, 4 tinted panels, and 5 a full-strength art transition. Any other
            // mode returns without changes.
            if (themeMode == 0 || themeMode == 1 || themeMode == 2 || themeMode == 6) {
                int[] palette = null;
                int blurRadius;
                // backgroundMode 3, 4 and 5 map to blur radii 4, 8 and 14. Every other mode, and
                // every call without art, gets 0, which turns off the blur-specific alpha and dim
                // adjustments below.
                if (backgroundMode == 3) {
                    blurRadius = 4;
                } else if (backgroundMode == 4) {
                    blurRadius = 8;
                } else if (backgroundMode == 5) {
                    blurRadius = 14;
                } else {
                    blurRadius = 0;
                }
                if (noArt) {
                    blurRadius = 0;
                }

                // Only the palette-based styles need colors taken from the album art
                if (albumArt2 != null && !noArt) {
                    if (ColorUtils2.styleIndex == 2 || ColorUtils2.styleIndex == 3
                            || ColorUtils2.styleIndex == 7 || ColorUtils2.styleIndex == 8) {
                        palette = PaletteExtractor.extractPalette(albumArt2, 3);
                    }
                } else {
                    // Without art, the palette holds three copies of the default colour, so
                    // palette[0] and a random index from 0 to 2 are always valid. With art, it
                    // stays null unless the style is 2, 3, 7 or 8, and only those styles index it.
                    palette = new int[3];
                    for (int k = 0; k < palette.length; k++) {
                        palette[k] = defaultColor;
                    }
                }

                float artOpacity;
                if (backgroundBitmap != null) {
                    // Art opacity is 0.6 with a background bitmap and 0.3 without; themeMode 0
                    // adds 0.2, giving 0.8 or 0.5.
                    artOpacity = themeMode == 0 ? 0.6F + 0.2F : 0.6F;
                } else {
                    artOpacity = themeMode == 0 ? 0.3F + 0.2F : 0.3F;
                }

                float baseDim = 0.5F;
                if (!ColorUtils2.isDarkStyle()) {
                    baseDim = 0.6F;
                }
                // Dim starts at 0.5 for dark styles and 0.6 for light ones, and blurring adds 0.3,
                // e.g. a light style with blur dims by 0.9.
                float dimAmount = baseDim;
                if (blurRadius > 0) {
                    dimAmount = baseDim + 0.3F;
                }

                int color;
                switch (ColorUtils2.styleIndex) {
                    case 0:
                        color = noArt ? -13619152 : -1607454672;
                        if (themeMode == 0) {
                            color = -1607454672;
                        }
                        // themeMode 6 takes precedence over the blur adjustment; the two alpha
                        // changes are never applied together.
                        if (themeMode == 6) {
                            color = ColorUtils3.adjustAlpha(color, 0);
                        } else if (blurRadius > 0) {
                            color = ColorUtils3.adjustAlpha(color, -64);
                        }
                        panel.setBackgroundColor(color);
                        this.showAlbumArtTransition(container, bitmap, dimAmount, artOpacity, blurRadius, (int[]) null, 0);
                        return;
                    case 1:
                        color = noArt ? -7303024 : -1601138544;
                        if (themeMode == 0) {
                            color = -1593835521;
                        }
                        if (themeMode == 6) {
                            color = ColorUtils3.adjustAlpha(color, 0);
                        } else if (blurRadius > 0) {
                            color = ColorUtils3.adjustAlpha(color, -64);
                        }
                        panel.setBackgroundColor(color);
                        this.showAlbumArtTransition(container, bitmap, dimAmount, artOpacity, blurRadius, (int[]) null, 0);
                        return;
                    case 2:
                        color = ColorUtils3.blendWithGray(ColorUtils3.adjustSaturation(
                                ColorUtils3.darken(palette[0], themeMode == 0 ? 0.5F : 0.4F), 0.2F), 0.6F) & 0xffffff | 0xa0000000;
                        if (noArt) {
                            color = ColorUtils3.withAlpha(color, 255);
                        }
                        if (themeMode == 6) {
                            color = ColorUtils3.adjustAlpha(color, 0);
                        } else if (blurRadius > 0) {
                            color = ColorUtils3.adjustAlpha(color, -64);
                        }
                        panel.setBackgroundColor(color);
                        this.showAlbumArtTransition(container, bitmap, dimAmount, artOpacity, blurRadius, (int[]) null, 0);
                        return;
                    case 3:
                        // Style 3 leaves the panel transparent and hands the whole palette to the
                        // transition instead of a single colour.
                        panel.setBackgroundColor(0);
                        this.showAlbumArtTransition(container, bitmap, dimAmount, artOpacity, blurRadius, palette, 0);
                        return;
                    case 4:
                        color = -1610612736;
                        if (themeMode == 6) {
                            color = ColorUtils3.adjustAlpha(-1610612736, 0);
                        } else if (blurRadius > 0) {
                            color = ColorUtils3.adjustAlpha(-1610612736, -64);
                        }
                        panel.setBackgroundColor(color);
                        // Without a bitmap, this style fills the container with a solid colour and
                        // skips the transition entirely.
                        if (bitmap == null) {
                            container.setBackgroundColor(-14671840);
                            return;
                        }
                        this.showAlbumArtTransition(container, bitmap, dimAmount, artOpacity, blurRadius, (int[]) null, 0);
                        return;
                    case 5:
                        panel.setBackgroundColor(0);
                        if (bitmap == null) {
                            container.setBackgroundColor(defaultColor);
                            return;
                        }
                        // This style draws the art 0.1 more opaque than the other overlay styles.
                        this.showAlbumArtTransition(container, bitmap, dimAmount, artOpacity + 0.1F, blurRadius, (int[]) null, 0);
                        return;
                    case 6:
                        color = themeMode == 0 ? -789516048 : -521080592;
                        if (noArt) {
                            color = ColorUtils3.withAlpha(color, 255);
                        }
                        if (themeMode == 6) {
                            color = ColorUtils3.adjustAlpha(color, 0);
                        } else if (blurRadius > 0) {
                            color = ColorUtils3.adjustAlpha(color, -64);
                        }
                        panel.setBackgroundColor(color);
                        // Styles 6 to 8 always draw the art at full opacity, whatever artOpacity
                        // was computed.
                        this.showAlbumArtTransition(container, bitmap, dimAmount, 1.0F, blurRadius, (int[]) null, 0);
                        return;
                    case 7:
                        color = ColorUtils3.blendWithGray(ColorUtils3.adjustSaturation(
                                ColorUtils3.darken(palette[0], 0.9F), 0.9F), 0.05F) & 0xffffff | 0xe0000000;
                        if (noArt) {
                            color = ColorUtils3.withAlpha(color, 255);
                        }
                        if (themeMode == 6) {
                            color = ColorUtils3.adjustAlpha(color, 0);
                        } else if (blurRadius > 0) {
                            color = ColorUtils3.adjustAlpha(color, -64);
                        }
                        panel.setBackgroundColor(color);
                        this.showAlbumArtTransition(container, bitmap, dimAmount, 1.0F, blurRadius, (int[]) null, 0);
                        return;
                    case 8:
                        color = noArt ? -986896 : -1594822416;
                        if (themeMode == 6) {
                            color = ColorUtils3.adjustAlpha(color, 0);
                        } else if (blurRadius > 0) {
                            color = ColorUtils3.adjustAlpha(color, -64);
                        }
                        panel.setBackgroundColor(color);
                        this.showAlbumArtTransition(container, bitmap, dimAmount, 1.0F, blurRadius, palette, 0);
                        return;
                    default:
                        return;
                }
            }

            if (themeMode == 3) {
                panel.setBackgroundColor(0);
                // pick is 0 or 1, because Math.random() is below 1.0. It alternates between one
                // colour sampled at position 0 and a two-colour palette, so the same art can give
                // a different gradient on each call.
                int pick = (int) (Math.random() * 2.0);
                int sampleMode = 2;
                // Orientation 2 is landscape in Android's Configuration; there the sample is taken
                // with mode 1 instead of 2.
                if (orientation == 2) {
                    sampleMode = 1;
                }

                int primaryColor;
                int secondaryColor;
                int gradientMode;
                switch (ColorUtils2.styleIndex) {
                    case 1:
                        secondaryColor = -9408400;
                        gradientMode = 0;
                        primaryColor = -9408400;
                        break;
                    case 2:
                    case 3: {
                        int first;
                        int second;
                        if (albumArt2 != null && !noArt) {
                            if (pick == 0) {
                                int base = ColorUtils3.adjustSaturation(PaletteExtractor.extractPaletteAt(albumArt2, 0.0F, sampleMode), 0.2F);
                                if (ColorUtils2.styleIndex == 2) {
                                    // Style 2 uses one colour for both gradient ends, giving a
                                    // flat fill. Style 3 derives two different ends and is the
                                    // only style here that switches to gradient mode 3.
                                    second = ColorUtils3.darken(base, 0.5F);
                                    first = second;
                                } else {
                                    first = ColorUtils3.darken(base, 0.6F);
                                    second = ColorUtils3.adjustBrightness(first, -0.2F);
                                }
                            } else {
                                // The two-colour palette is indexed at 0 and 1 below, so it must
                                // return at least two entries.
                                int[] colors = PaletteExtractor.extractPalette(albumArt2, 2);
                                if (ColorUtils2.styleIndex == 2) {
                                    second = ColorUtils3.darken(colors[0], 0.5F);
                                    first = second;
                                } else {
                                    first = ColorUtils3.darken(colors[0], 0.6F);
                                    second = ColorUtils3.darken(colors[1], 0.4F);
                                }
                            }
                        } else {
                            second = -12566464;
                            first = -12566464;
                        }
                        gradientMode = 0;
                        primaryColor = first;
                        secondaryColor = second;
                        if (ColorUtils2.styleIndex == 3) {
                            gradientMode = 3;
                        }
                        break;
                    }
                    case 4:
                        secondaryColor = -14671840;
                        gradientMode = 0;
                        primaryColor = -14671840;
                        break;
                    case 5:
                        secondaryColor = ColorUtils2.accentColor();
                        gradientMode = 0;
                        primaryColor = secondaryColor;
                        break;
                    case 6:
                        secondaryColor = -986896;
                        gradientMode = 0;
                        primaryColor = -986896;
                        break;
                    case 7:
                    case 8: {
                        int first;
                        int second;
                        if (albumArt2 != null && !noArt) {
                            int lightSecond;
                            int lightFirst;
                            if (pick == 0) {
                                int base = ColorUtils3.lighten(PaletteExtractor.extractPaletteAt(albumArt2, 0.0F, sampleMode), 0.9F);
                                if (ColorUtils2.styleIndex == 7) {
                                    lightSecond = ColorUtils3.adjustSaturation(base, 0.9F);
                                    lightFirst = lightSecond;
                                } else {
                                    lightFirst = ColorUtils3.lighten(base, 0.9F);
                                    lightSecond = ColorUtils3.adjustBrightness(lightFirst, -0.2F);
                                }
                            } else {
                                int[] colors = PaletteExtractor.extractPalette(albumArt2, 2);
                                if (ColorUtils2.styleIndex == 7) {
                                    lightSecond = ColorUtils3.lighten(colors[0], 0.9F);
                                    lightFirst = lightSecond;
                                } else {
                                    lightFirst = ColorUtils3.lighten(colors[0], 0.9F);
                                    lightSecond = ColorUtils3.lighten(colors[1], 0.9F);
                                }
                            }
                            // Both light colours are blended toward gray by the same 0.2 after the
                            // per-style lightening.
                            first = ColorUtils3.blendWithGray(lightFirst, 0.2F);
                            second = ColorUtils3.blendWithGray(lightSecond, 0.2F);
                        } else {
                            second = -986896;
                            first = -986896;
                        }
                        gradientMode = 0;
                        primaryColor = first;
                        secondaryColor = second;
                        if (ColorUtils2.styleIndex == 3) {
                            gradientMode = 3;
                        }
                        break;
                    }
                    default:
                        secondaryColor = -12566464;
                        gradientMode = 0;
                        primaryColor = -12566464;
                        break;
                }

                // Orientation 1 is portrait. There the gradient starts below the controls, and
                // also below the status bar when it is inset, e.g. 120 px of controls plus a 24 px
                // bar gives an offset of 144.
                if (orientation == 1) {
                    int controlsHeight = 0;
                    if (controlsView2 != null) {
                        controlsHeight = controlsView2.getHeight();
                    }
                    int topOffset = controlsHeight;
                    if (isStatusBarInset()) {
                        topOffset = controlsHeight + statusBarHeight;
                    }
                    // Portrait controls get the primary colour at alpha 192, while landscape
                    // resets controlsColor to 0. Anything reading controlsColor later sees the
                    // value from the last call.
                    controlsColor = ColorUtils3.withAlpha(primaryColor, 192);
                    controls2Layout.setBackgroundColor(controlsColor);
                    AppUtils.applyArtBackground(this, container, albumArt2, topOffset, primaryColor, secondaryColor, 0, gradientMode, ColorUtils2.accentColor());
                    return;
                }

                controlsColor = 0;
                int artWidth = 0;
                if (albumArt2 != null) {
                    int startTop = 0;
                    int endTop = 0;
                    View startView = findViewById(R.id.media_edge_start);
                    if (startView != null) {
                        startTop = startView.getTop();
                    }
                    View endView = findViewById(R.id.media_edge_end);
                    if (endView != null) {
                        endTop = endView.getTop();
                    }
                    // In landscape the art width is the lower of the two edge views' tops, capped
                    // at the art view's width. If albumArt2 is null or neither edge view is found,
                    // the width stays 0.
                    artWidth = Math.min(Math.max(startTop, endTop), albumArtView2.getWidth());
                }
                AppUtils.applyArtBackground(this, container, albumArt2, 0, primaryColor, secondaryColor, artWidth, gradientMode, ColorUtils2.accentColor());
                return;
            }

            if (themeMode == 4) {
                float artScale = 1.0F;
                panel.setBackgroundColor(0);
                int[] palette;
                if (albumArt2 != null && !noArt) {
                    if (ColorUtils2.styleIndex != 2 && ColorUtils2.styleIndex != 3
                            && ColorUtils2.styleIndex != 7 && ColorUtils2.styleIndex != 8) {
                        palette = null;
                    } else {
                        palette = PaletteExtractor.extractPalette(albumArt2, 3);
                    }
                } else {
                    palette = new int[3];
                    for (int k = 0; k < palette.length; k++) {
                        palette[k] = defaultColor;
                    }
                }

                int panelColor = 0;
                panel.setBackgroundColor(0);
                // In landscape the art is drawn at half scale.
                if (orientation == 2) {
                    artScale = 0.5F;
                }

                switch (ColorUtils2.styleIndex) {
                    case 0:
                        panelColor = ColorUtils3.withAlpha(-11513776, 128);
                        this.showAlbumArtTransition(container, bitmap, 0.6F, artScale, 0, (int[]) null, -12566464);
                        break;
                    case 1:
                        panelColor = ColorUtils3.withAlpha(-8355712, 128);
                        this.showAlbumArtTransition(container, bitmap, 0.6F, artScale, 0, (int[]) null, -9408400);
                        break;
                    case 2:
                        panelColor = ColorUtils3.withAlpha(ColorUtils3.darken(ColorUtils3.blendWithGray(palette[0], 0.3F), 0.5F), 128);
                        this.showAlbumArtTransition(container, bitmap, 0.6F, artScale, 0, (int[]) null, -12566464);
                        break;
                    case 3:
                        // A random index from 0 to 2 selects one of the three palette colours, so
                        // the tint can change between calls for the same art.
                        panelColor = ColorUtils3.withAlpha(ColorUtils3.darken(ColorUtils3.blendWithGray(palette[(int) (Math.random() * 3.0)], 0.3F), 0.5F), 128);
                        this.showAlbumArtTransition(container, bitmap, 0.6F, artScale, 0, (int[]) null, -12566464);
                        break;
                    case 4:
                        panelColor = ColorUtils3.withAlpha(-14671840, 128);
                        this.showAlbumArtTransition(container, bitmap, 0.6F, artScale, 0, (int[]) null, -14671840);
                        break;
                    case 5:
                        // Style 5 always uses half scale and leaves the panels transparent,
                        // regardless of orientation.
                        this.showAlbumArtTransition(container, bitmap, 0.6F, 0.5F, 0, (int[]) null, ColorUtils2.accentColor());
                        panelColor = 0;
                        break;
                    case 6: {
                        int tint = ColorUtils3.withAlpha(-4144960, 128);
                        // Light styles fill behind the art with one colour when there is no art
                        // and another when there is.
                        this.showAlbumArtTransition(container, bitmap, 0.6F, artScale, 0, (int[]) null, noArt ? -986896 : -789516048);
                        panelColor = tint;
                        break;
                    }
                    case 7: {
                        int tint = ColorUtils3.withAlpha(ColorUtils3.blendWithGray(ColorUtils3.lighten(palette[0], 0.8F), 0.3F), 128);
                        this.showAlbumArtTransition(container, bitmap, 0.6F, artScale, 0, (int[]) null, noArt ? -986896 : -789516048);
                        panelColor = tint;
                        break;
                    }
                    case 8: {
                        int tint = ColorUtils3.withAlpha(ColorUtils3.blendWithGray(ColorUtils3.lighten(palette[(int) (Math.random() * 3.0)], 0.8F), 0.3F), 128);
                        this.showAlbumArtTransition(container, bitmap, 0.6F, artScale, 0, (int[]) null, noArt ? -986896 : -789516048);
                        panelColor = tint;
                        break;
                    }
                    default:
                        break;
                }

                // The tint chosen above reaches the extra panel in both orientations. In portrait
                // it also goes to the controls and both bottom bars, which may be absent from the
                // layout; in landscape the controls are cleared and only the right bar is tinted.
                extraPanelA.setBackgroundColor(panelColor);
                if (orientation == 1) {
                    controls2Layout.setBackgroundColor(panelColor);
                    controlsView2.setBackgroundColor(panelColor);
                    if (bottomBarLeft != null) {
                        bottomBarLeft.setBackgroundColor(panelColor);
                    }
                    if (bottomBarRight != null) {
                        bottomBarRight.setBackgroundColor(panelColor);
                    }
                    return;
                }
                controls2Layout.setBackgroundColor(0);
                controlsView2.setBackgroundColor(0);
                if (bottomBarRight != null) {
                    bottomBarRight.setBackgroundColor(panelColor);
                }
                return;
            }

            if (themeMode != 5) {
                return;
            }

            int[] palette = null;
            if (albumArt2 != null && !noArt) {
                if (ColorUtils2.styleIndex == 2 || ColorUtils2.styleIndex == 3
                        || ColorUtils2.styleIndex == 7 || ColorUtils2.styleIndex == 8) {
                    palette = PaletteExtractor.extractPalette(albumArt2, 3);
                }
            } else {
                palette = new int[3];
                for (int k = 0; k < palette.length; k++) {
                    palette[k] = defaultColor;
                }
            }

            int color;
            switch (ColorUtils2.styleIndex) {
                case 0:
                    color = -1607454672;
                    // In themeMode 5 the panel keeps the translucent colour, while the fill passed
                    // to the transition switches to the alpha-255 variant when there is no art.
                    panel.setBackgroundColor(-1607454672);
                    if (noArt) {
                        color = ColorUtils3.withAlpha(-1607454672, 255);
                    }
                    this.showAlbumArtTransition(container, bitmap, 1.0F, 1.0F, 0, (int[]) null, color);
                    return;
                case 1:
                    color = -1601138544;
                    panel.setBackgroundColor(-1601138544);
                    if (noArt) {
                        color = ColorUtils3.withAlpha(-1601138544, 255);
                    }
                    this.showAlbumArtTransition(container, bitmap, 1.0F, 1.0F, 0, (int[]) null, color);
                    return;
                case 2: {
                    int base = ColorUtils3.blendWithGray(ColorUtils3.adjustSaturation(ColorUtils3.darken(palette[0], 0.4F), 0.2F), 0.6F) & 0xffffff | 0xa0000000;
                    panel.setBackgroundColor(base);
                    color = base;
                    if (noArt) {
                        color = ColorUtils3.withAlpha(base, 255);
                    }
                    this.showAlbumArtTransition(container, bitmap, 1.0F, 1.0F, 0, (int[]) null, color);
                    return;
                }
                case 3:
                    panel.setBackgroundColor(0);
                    // Styles 3, 4 and 5 pass this fixed fill value instead of a panel-derived
                    // colour; style 3 also passes the palette.
                    this.showAlbumArtTransition(container, bitmap, 1.0F, 1.0F, 0, palette, 65793);
                    return;
                case 4:
                    panel.setBackgroundColor(-1610612736);
                    if (bitmap == null) {
                        container.setBackgroundColor(-14671840);
                        return;
                    }
                    this.showAlbumArtTransition(container, bitmap, 1.0F, 1.0F, 0, (int[]) null, 65793);
                    return;
                case 5:
                    panel.setBackgroundColor(0);
                    if (bitmap == null) {
                        container.setBackgroundColor(defaultColor);
                        return;
                    }
                    // Style 5 is the only one in this mode to draw the art at half dim and half
                    // opacity.
                    this.showAlbumArtTransition(container, bitmap, 0.5F, 0.5F, 0, (int[]) null, 65793);
                    return;
                case 6:
                    color = -1594822416;
                    panel.setBackgroundColor(-1594822416);
                    if (noArt) {
                        color = ColorUtils3.withAlpha(-1594822416, 255);
                    }
                    this.showAlbumArtTransition(container, bitmap, 1.0F, 1.0F, 0, (int[]) null, color);
                    return;
                case 7: {
                    int base = ColorUtils3.blendWithGray(ColorUtils3.adjustSaturation(ColorUtils3.darken(palette[0], 0.9F), 0.9F), 0.05F) & 0xffffff | 0xa0000000;
                    panel.setBackgroundColor(base);
                    color = base;
                    if (noArt) {
                        color = ColorUtils3.withAlpha(base, 255);
                    }
                    this.showAlbumArtTransition(container, bitmap, 1.0F, 1.0F, 0, (int[]) null, color);
                    return;
                }
                case 8:
                    color = -1594822416;
                    panel.setBackgroundColor(-1594822416);
                    if (noArt) {
                        color = ColorUtils3.withAlpha(-1594822416, 255);
                    }
                    this.showAlbumArtTransition(container, bitmap, 1.0F, 1.0F, 0, palette, color);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
