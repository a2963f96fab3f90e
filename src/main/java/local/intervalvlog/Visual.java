/*
 * Supplies the app's two colour palettes and the drawables and icon view built from them, picking
 * every colour from a single dark or light flag. A Visual instance holds the resolved colours, and
 * its factory methods read those fields each time they are called, so every drawable matches the
 * palette of the instance that made it. The static theme method resolves an app style by name at
 * runtime, independent of any instance.
 */
package local.intervalvlog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

final class Visual {
    final boolean dark;
    final int bg;
    final int surface;
    final int ink;
    final int muted;
    final int line;
    final int accent;
    final int soft;
    final int onAccent;
    final int warning;

    /**
     * Each colour comes from one of two literal sets chosen by the flag. bg and surface are
     * identical in both modes, and line spells out a full FF alpha.
     */
    Visual(boolean dark) {
        this.dark = dark;
        bg=parse(dark?"#080808":"#FAFAFA");
        surface=parse(dark?"#080808":"#FAFAFA");
        ink=parse(dark?"#F1F1F1":"#161616");
        muted=parse(dark?"#969696":"#686868");
        line=parse(dark?"#FF292929":"#FFE1E1E1");
        accent=parse(dark?"#CEAF70":"#87672C");
        soft=parse(dark?"#161616":"#EFEFEF");
        onAccent=parse(dark?"#17140E":"#FFFFFF");
        warning=parse(dark?"#E5BE70":"#9A5D18");
    }

    /**
     * getIdentifier returns 0 when no style with that name exists in the package, and that case
     * falls back to the platform Material theme without an action bar.
     */
    static int theme(Context context,boolean dark) {
        int resource=context.getResources().getIdentifier(dark?"IntervalDark":"IntervalLight","style",context.getPackageName());
        return resource!=0?resource:(dark?android.R.style.Theme_Material_NoActionBar:android.R.style.Theme_Material_Light_NoActionBar);
    }

    /**
     * Color.parseColor accepts #RRGGBB and #AARRGGBB and throws IllegalArgumentException on
     * anything it cannot parse.
     */
    static int parse(String value) {
        return Color.parseColor(value);
    }

    Drawable background() {
        return new Drawable(){
            final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
            // Decorations are placed as fractions of the bounds. On 1000x2000 bounds, both circles
            // are centred at (970,260) with radii 230 and 280, so they run off the right edge.
            @Override public void draw(Canvas canvas){Rect r=getBounds();canvas.drawColor(bg);float w=r.width(),h=r.height();
                // The stroke colour is white or black at very low alpha (0x0C or 0x09), so the
                // marks stay faint over the fill.
                p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(1);p.setColor(dark?0x0CFFFFFF:0x09000000);canvas.drawCircle(w*.97f,h*.13f,w*.23f,p);canvas.drawCircle(w*.97f,h*.13f,w*.28f,p);canvas.drawLine(w*.72f,h*.06f,w*.94f,h*.28f,p);
                // Row of tick marks, alternating long and short
                for(int i=0;i<5;i++){float x=w*.86f+i*w*.025f;canvas.drawLine(x,h*.34f,x,h*.34f+(i%2==0?9f:5f),p);}}
            @Override public void setAlpha(int a){}
            @Override public void setColorFilter(ColorFilter f){}
            // OPAQUE holds because drawColor fills the whole canvas. setAlpha and setColorFilter
            // are ignored.
            @Override public int getOpacity(){return PixelFormat.OPAQUE;}
        };
    }

    /**
     * Paints the fill and then two soft radial glows, one near the top right corner and one on the
     * left edge.
     */
    final class Backdrop extends Drawable {
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect bounds=getBounds();
            canvas.drawColor(bg);
            float width=bounds.width();
            float height=bounds.height();
            // A new shader is built on every draw from the current bounds. Each gradient fades
            // from a translucent tint to 0 (fully transparent), and CLAMP keeps everything beyond
            // the radius transparent. At width 1000 the first glow is centred at x=940 with radius
            // 850.
            p.setShader(new RadialGradient(
                    width*0.94f,
                    height*0.06f,
                    width*0.85f,
                    new int[]{parse(dark?"#1A9C7832":"#24D5B875"),0},
                    null,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(bounds,p);

            p.setShader(new RadialGradient(
                    width*0.05f,
                    height*0.40f,
                    width*0.80f,
                    new int[]{parse(dark?"#0E8E6B2C":"#16C5AB71"),0},
                    null,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(bounds,p);
            // Leaves the Paint with no shader once drawing ends.
            p.setShader(null);
        }

        @Override public void setAlpha(int alpha){}
        @Override public void setColorFilter(ColorFilter colorFilter){}
        @Override public int getOpacity(){return PixelFormat.OPAQUE;}
    }

    GradientDrawable section() {
        return rule(line);
    }

    // Transparent drawable with a single line along its bottom edge
    GradientDrawable rule(int color) {
        // super.draw paints the transparent fill, then a 1px line is drawn at bottom-1, because
        // the bottom edge of Rect bounds is exclusive.
        GradientDrawable d=new GradientDrawable(){
            final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
            @Override public void draw(Canvas c){super.draw(c);Rect r=getBounds();p.setColor(color);p.setStrokeWidth(1);c.drawLine(r.left,r.bottom-1,r.right,r.bottom-1,p);}
        };
        d.setColor(Color.TRANSPARENT);return d;
    }

    /**
     * Active controls get the soft fill with an accent outline. Inactive ones stay transparent
     * with a grey outline, and both use 1px strokes and a 2px corner radius.
     */
    GradientDrawable control(boolean active) {
        GradientDrawable d=new GradientDrawable();d.setColor(active?soft:Color.TRANSPARENT);d.setStroke(1,active?accent:parse(dark?"#646464":"#B2B2B2"));d.setCornerRadius(2f);return d;
    }

    Drawable field() {
        // StateListDrawable uses the first entry that matches, so the focused accent rule is
        // listed first. The empty state set matches anything and must stay last.
        StateListDrawable d=new StateListDrawable();d.addState(new int[]{android.R.attr.state_focused},rule(accent));d.addState(new int[0],rule(parse(dark?"#737373":"#A0A0A0")));return d;
    }

    GradientDrawable action(float radius) {
        // Filled with accent in dark mode and ink in light mode.
        GradientDrawable d=new GradientDrawable();d.setColor(dark?accent:ink);d.setCornerRadius(2f);return d;
    }

    /**
     * A purely decorative icon view, so it is removed from accessibility; kind selects the shape.
     */
    static final class Glyph extends View {
        final int kind,color;
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);

        Glyph(Context c,int kind,int color){
            super(c);this.kind=kind;this.color=color;setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        // Icons are drawn on a 24x24 grid scaled to the view's shorter side
        @Override protected void onDraw(Canvas c){
            // Centres a square of the shorter side and maps the 24-unit grid onto it. A 100x60
            // view gives side 60, a shift of (20,0) and scale 2.5.
            float side=Math.min(getWidth(),getHeight());c.save();c.translate((getWidth()-side)/2,(getHeight()-side)/2);c.scale(side/24f,side/24f);
            p.setColor(color);p.setStrokeWidth(1.6f);p.setStyle(Paint.Style.STROKE);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);
            // Kinds 4, 0, 1 and 2 have their own shapes. Any other value falls through to the
            // final branch: two concentric circles with eight short spokes at 45° steps, running
            // from radius 8 to 10.
            if(kind==4){c.drawLine(15,5,8,12,p);c.drawLine(8,12,15,19,p);}
            else if(kind==0){c.drawCircle(12,13,7.5f,p);c.drawLine(9,2,15,2,p);c.drawLine(12,8,12,13,p);c.drawLine(12,13,15.5f,15,p);}
            else if(kind==1){c.drawRoundRect(2,5,22,20,3,3,p);c.drawCircle(15,12.5f,4,p);c.drawLine(5,8,8,8,p);}
            else if(kind==2){c.drawLine(4,5,20,5,p);c.drawLine(4,12,20,12,p);c.drawLine(4,19,15,19,p);}
            else{c.drawCircle(12,12,3,p);c.drawCircle(12,12,8,p);for(int i=0;i<8;i++){double a=i*Math.PI/4;c.drawLine((float)Math.cos(a)*8+12,(float)Math.sin(a)*8+12,(float)Math.cos(a)*10+12,(float)Math.sin(a)*10+12,p);}}
            // Undoes the translate and scale pushed by save.
            c.restore();
        }
    }
}
