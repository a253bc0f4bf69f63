/*
 * Loads a JPEG, either shared to the activity or picked through the document picker, and shows a
 * cropped, thresholded greyscale preview that the user tunes with four crop sliders and a contrast
 * slider. Pressing start hands the work to a background thread. That thread levels, centres and
 * mirrors the foil in imageBuffer, then starts one comparator per processor. The comparators pull
 * profiles through getNextProfile and report scores through setEqualityCheckResult, and the ten
 * best scores are then drawn over the normalised image on the UI thread. imageRawBuffer holds the
 * untouched source; imageBuffer is the working copy that every later step rewrites.
 */
package de.evmerel.airfoilfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.IntBuffer;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the ProfileServer for the comparator threads, handing out profiles and collecting their
 * scores, and listens to its own sliders, start button and preview image.
 */
public class Main extends Activity implements ProfileServer, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * Request code that ties onActivityResult to the picker launched in findAndLoadImage.
     */
    private static final int PICK_IMAGE_FILE = 1;

    /**
     * Working pixels of the cropped image, one int per pixel, with row stride width rather than
     * sourceWidth. It is replaced as a whole by rotateBitmap, centerFoil and process, so readers
     * must fetch it again instead of holding an old reference.
     */
    private static int[] imageBuffer;

    private ImageView profileImage;
    private View slidersAndButton;
    private SeekBar slider_top;
    private SeekBar slider_right;
    private SeekBar slider_bottom;
    private SeekBar slider_left;
    private SeekBar slider_contrast;
    private Button startButton;
    private ProgressBar progressBar;
    private ScrollView resultList;

    private final static int result_name[] = new int[] {
        R.id.result_name0,
        R.id.result_name1,
        R.id.result_name2,
        R.id.result_name3,
        R.id.result_name4,
        R.id.result_name5,
        R.id.result_name6,
        R.id.result_name7,
        R.id.result_name8,
        R.id.result_name9
    };

    private final static int result_image[] = new int[] {
            R.id.result_image0,
            R.id.result_image1,
            R.id.result_image2,
            R.id.result_image3,
            R.id.result_image4,
            R.id.result_image5,
            R.id.result_image6,
            R.id.result_image7,
            R.id.result_image8,
            R.id.result_image9
    };

    /**
     * Untouched source pixels with stride sourceWidth; it stays null until an image has loaded,
     * and several handlers use that to decide whether to open the picker.
     */
    private int[] imageRawBuffer;
    /**
     * Crop size set by updateImageViews; from then on width is the row stride used for every
     * imageBuffer index.
     */
    private int height;
    private int width;
    /**
     * Stroke width for overlay lines, about one two-hundredth of the crop diagonal and never below
     * 1.
     */
    private int lineThickness;
    private Profile[] profiles;
    /**
     * Index of the next profile getNextProfile hands out; resetUI sets it back to 0 so a new run
     * starts at the first profile.
     */
    private int profileInProcessCounter;
    /**
     * Matches a coordinate line made of exactly two numbers separated by one space, such as "0.5
     * -0.0123" or "1.0E-02 3"; leading or trailing whitespace makes a line fail to match.
     */
    private final Pattern valuePattern = Pattern.compile("^(-?\\d*\\.?\\d+(?:E[+-]\\d\\d)?) (-?\\d*\\.?\\d+(?:E[+-]\\d\\d)?)$");
    /**
     * Cleared while a comparison runs so that the menu cannot load a new image into buffers the
     * worker threads are still using.
     */
    private boolean menuAllowLoadNewImage = true;
    private int sourceWidth;
    private int sourceHeight;
    private Bitmap previewBitmap;
    
    /**
     * Scores mapped to profiles, highest first, because the comparator reverses natural order; a
     * later profile with exactly the same score replaces the earlier one.
     */
    private final TreeMap<Double, Profile> comparisonResults = new TreeMap<Double, Profile>(new Comparator<Double>() {

        @Override
        public int compare(Double lhs, Double rhs) {
            return rhs.compareTo(lhs);
        }
    });

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        profileImage = (ImageView) findViewById(R.id.image_preview);
        slidersAndButton = findViewById(R.id.sliders_and_button);
        slider_top = (SeekBar) findViewById(R.id.mod_border_top);
        slider_top.setOnSeekBarChangeListener(this);
        slider_right = (SeekBar) findViewById(R.id.mod_border_right);
        slider_right.setOnSeekBarChangeListener(this);
        slider_bottom = (SeekBar) findViewById(R.id.mod_border_bottom);
        slider_bottom.setOnSeekBarChangeListener(this);
        slider_left = (SeekBar) findViewById(R.id.mod_border_left);
        slider_left.setOnSeekBarChangeListener(this);
        slider_contrast = (SeekBar) findViewById(R.id.mod_contrast);
        slider_contrast.setOnSeekBarChangeListener(this);
        startButton = (Button) findViewById(R.id.button_run);
        startButton.setOnClickListener(this);
        profileImage.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        resultList = (ScrollView) findViewById(R.id.result_list);
        // Only a JPEG shared through ACTION_SEND is processed straight away; any other launch
        // waits until the user touches a control.
        if (Intent.ACTION_SEND.equals(action)
                && "image/jpeg".equals(type)) {
            processImage((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    private void processImage(Uri imageUri) {
        Bitmap sourceBitmap;

        try {
            // Decodes the whole image through the content resolver; on failure the message is
            // toasted and the previous image and buffers stay as they were.
            sourceBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        sourceWidth = sourceBitmap.getWidth();
        sourceHeight = sourceBitmap.getHeight();
        // One int slot per pixel; the array behind the buffer becomes imageRawBuffer, so the
        // bitmap itself is not kept.
        IntBuffer buffer = IntBuffer.allocate(sourceWidth * sourceHeight);
        sourceBitmap.copyPixelsToBuffer(buffer);
        imageRawBuffer = buffer.array();
        // Sized for the full source, so it can hold any crop the sliders allow.
        imageBuffer = new int[imageRawBuffer.length];
        // Sliders go back to their defaults before the first preview, so the preview starts with
        // the full image and mid contrast.
        resetUI();
        updateImageViews();
    }

    /**
     * Builds the preview for the current slider state. It crops, converts to luminance with the
     * 0.299/0.587/0.114 weights, inverts if the background is light, stretches brightness to
     * 0..255 and compares each pixel to the contrast threshold. Pixels at or below the threshold
     * become background. In each column the span from the first to the last pixel above the
     * threshold is painted 0xffff0000, with short 0xff00ffff marks set a little outside it. The
     * result replaces the preview bitmap and fixes width, height and lineThickness.
     */
    private void updateImageViews() {
        final int x1 = (sourceWidth * slider_left.getProgress())/(70 + 100),
                y1 = (sourceHeight * slider_top.getProgress())/(30 + 100),
                x2 = (sourceWidth * (slider_right.getProgress() + 70))/(70 + 100),
                y2 = (sourceHeight * (slider_bottom.getProgress() + 30))/(30 + 100),
                contrast = (slider_contrast.getProgress() * 255) / 1000;

        // Left progress p maps to x1 = sourceWidth*p/170 and right progress q to x2 =
        // sourceWidth*(q+70)/170. With the defaults 0 and 100 and a 1700 px source, x1 = 0 and x2
        // = 1700. Because onProgressChanged keeps left at or below right, the crop is at least
        // 70/170 of the width, and at least 30/130 of the height vertically. Contrast progress 500
        // gives a threshold of 500*255/1000 = 127.
        width = x2 - x1;
        height = y2 - y1;

        int minBrightness = Integer.MAX_VALUE, maxBrightness = Integer.MIN_VALUE, r, g, b, color, t;
        boolean invers;

        for (int y = y1; y < y2; y++)
            for (int x = x1; x < x2; x++) {
                color = imageRawBuffer[y * sourceWidth + x];
                r = (color >> 16) & 0xff;
                g = (color >> 8) & 0xff;
                b = color & 0xff;
                // Luminance of the pixel; this first pass only gathers the darkest and brightest
                // values inside the crop.
                color = (int) (0.299 * r + 0.587 * g + 0.114 * b);
                if (minBrightness > color)
                    minBrightness = color;
                if (maxBrightness < color)
                    maxBrightness = color;
            }
        // summed brightness of the four corners decides whether the image is inverted
        color = imageRawBuffer[y1 * sourceWidth + x1] >> 16 & 0xff;
        double corners = 0.299 * color + 0.587 * (imageRawBuffer[y1 * sourceWidth + x1] >> 8 & 0xff) + 0.114 * (imageRawBuffer[y1 * sourceWidth + x1] & 0xff);
        color = imageRawBuffer[(y2 - 1) * sourceWidth + x1] >> 16 & 0xff;
        corners = corners + 0.299 * color + 0.587 * (imageRawBuffer[(y2 - 1) * sourceWidth + x1] >> 8 & 0xff) + 0.114 * (imageRawBuffer[(y2 - 1) * sourceWidth + x1] & 0xff);
        color = imageRawBuffer[y1 * sourceWidth + (x2 - 1)] >> 16 & 0xff;
        corners = corners + 0.299 * color + 0.587 * (imageRawBuffer[y1 * sourceWidth + (x2 - 1)] >> 8 & 0xff) + 0.114 * (imageRawBuffer[y1 * sourceWidth + (x2 - 1)] & 0xff);
        color = imageRawBuffer[(y2 - 1) * sourceWidth + (x2 - 1)] >> 16 & 0xff;
        corners = corners + 0.299 * color + 0.587 * (imageRawBuffer[(y2 - 1) * sourceWidth + (x2 - 1)] >> 8 & 0xff) + 0.114 * (imageRawBuffer[(y2 - 1) * sourceWidth + (x2 - 1)] & 0xff);
        // The average corner brightness is compared with the midpoint of min and max, because
        // summing four corners is the same as testing the average against (min+max)/2. A light
        // background therefore sets invers, so the foil always ends up as the bright part after
        // inversion.
        invers = (int) corners > (minBrightness + maxBrightness) * 2;

        // Inverting a value v gives 255-v, so the range [min,max] becomes [255-max, 255-min] to
        // match the inverted pixels.
        if (invers) {
            t = minBrightness;
            minBrightness = 255 - maxBrightness;
            maxBrightness = 255 - t;
        }
        
        for (int y = y1; y < y2; y++)
            for (int x = x1; x < x2; x++) {
                color = imageRawBuffer[y * sourceWidth + x];
                r = (color >> 16) & 0xff;
                g = (color >> 8) & 0xff;
                b = color & 0xff;
                color = (int) (0.299 * r + 0.587 * g + 0.114 * b);
                if (invers)
                    color = 255 - color;
                // Stretches the range to 0..255; for min 40, max 240 and pixel 140 this gives
                // 100*255/200 = 127. A flat image, where max equals min, is left unstretched so
                // nothing is divided by zero.
                if (maxBrightness - minBrightness > 0)
                    color = (color - minBrightness) * 255 / (maxBrightness - minBrightness);
                // Background pixels get 0xff000000 OR (c + (255-c)/2), a low-byte value between
                // 127 and 255, because the addition binds tighter than the OR. Pixels above the
                // threshold are not written here; the column pass below paints them.
                if (contrast >= color)
                    imageBuffer[(y - y1) * (x2 - x1) + (x - x1)] = 0xff000000 |
                    color + (255 - color) / 2;
            }

        // For a 1000 x 600 crop the diagonal is about 1166, giving a thickness of 5.
        lineThickness = Math.max(((int) Math.sqrt((x2 - x1)*(x2 - x1) + (y2 - y1)*(y2 - y1))) / 200,
                                 1);

        // Each column is scanned from the top and from the bottom for its first pixel above the
        // threshold, using the same luminance, inversion and stretch as the pass above.
        for (int x = x1; x < x2; x++) {
            Integer top = null, bottom = null;

            for (int y = y1; y < y2; y++) {
                color = imageRawBuffer[y * sourceWidth + x];
                r = (color >> 16) & 0xff;
                g = (color >> 8) & 0xff;
                b = color & 0xff;
                color = (int) (0.299 * r + 0.587 * g + 0.114 * b);
                if (invers)
                    color = 255 - color;
                if (maxBrightness - minBrightness > 0)
                    color = (color - minBrightness) * 255 / (maxBrightness - minBrightness);
                if (contrast < color) {
                    // The mark starts 4*lineThickness rows above the first bright pixel, clamped
                    // to row 0, and is lineThickness+1 rows tall.
                    int yv = Math.max(0, y - y1 - lineThickness * 4);
                    for (t = 0; t <= lineThickness; t++)
                        imageBuffer[(yv + t) * (x2 - x1) + (x - x1)] = 0xff00ffff;
                    top = y;
                    break;
                }
            }
            for (int y = y2 - 1; y >= y1; y--) {
                color = imageRawBuffer[y * sourceWidth + x];
                r = (color >> 16) & 0xff;
                g = (color >> 8) & 0xff;
                b = color & 0xff;
                color = (int) (0.299 * r + 0.587 * g + 0.114 * b);
                if (invers)
                    color = 255 - color;
                if (maxBrightness - minBrightness > 0)
                    color = (color - minBrightness) * 255 / (maxBrightness - minBrightness);
                if (contrast < color) {
                    // Mirror of the top mark: it is placed 4*lineThickness rows below the last
                    // bright pixel, clamped to the last row, and drawn upwards.
                    int yv = Math.min(y2 - y1 - 1, y - y1 + lineThickness * 4);
                    for (t = 0; t <= lineThickness; t++)
                        imageBuffer[(yv - t) * (x2 - x1) + (x - x1)] = 0xff00ffff;
                    bottom = y;
                    break;
                }
            }
            // The span between the first and last bright pixel is filled red, so gaps inside the
            // outline count as foil for the later edge search.
            if (top != null && bottom != null)
                for (int y = top; y <= bottom; y++)
                    imageBuffer[(y - y1) * (x2 - x1) + (x - x1)] = 0xffff0000;
        }
        // A new bitmap of crop size is made on each update; showBitmap later copies into this same
        // bitmap.
        previewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        previewBitmap.copyPixelsFromBuffer(IntBuffer.wrap(imageBuffer));
        profileImage.setImageBitmap(previewBitmap);
    }

    /**
     * Runs on the background thread started by onClick and normalises imageBuffer so that the
     * chord is horizontal, centred and oriented. Each stage is drawn into the preview through
     * showBitmap, followed by a 150 ms pause. It returns the edge values measured after the last
     * stage, which process passes to the comparators and to result drawing.
     */
    private ProfileCoreValues prepareForProcess() {
        DrawingUtils.cleanupBitmap(imageBuffer);
        showBitmap();
        sleep();
        ProfileCoreValues profileCoreValues = getLeadingAndTrailingEdge();
        drawMajorAxis(profileCoreValues);
        showBitmap();
        sleep();
        // Rotation is repeated at most three times and stops early once both chord ends lie on
        // exactly the same row, because each bilinear pass only brings the chord closer to level.
        for (int t = 0; t < 3; t++)
            if (profileCoreValues.leadingEdgeY != profileCoreValues.trailingEdgeY) {
                DrawingUtils.cleanupBitmap(imageBuffer);
                rotateBitmap(profileCoreValues);
                profileCoreValues = getLeadingAndTrailingEdge();
                drawMajorAxis(profileCoreValues);
                showBitmap();
                sleep();
            } else
                break;
        DrawingUtils.cleanupBitmap(imageBuffer);
        // Shifts the bounding box centre onto the image centre; for width 800, left 100 and right
        // 500 the shift is 100, giving a box from 200 to 600 around 400.
        centerFoil((int) ((width - (profileCoreValues.left + profileCoreValues.right))/2 + 0.5),
                   (int) ((height - (profileCoreValues.top + profileCoreValues.bottom))/2 + 0.5));
        profileCoreValues = getLeadingAndTrailingEdge();
        drawMajorAxis(profileCoreValues);
        showBitmap();
        sleep();
        DrawingUtils.cleanupBitmap(imageBuffer);
        // Mirroring uses the chord midpoint, which after centring sits near the image centre that
        // mirror flips about.
        mirror((int) ((profileCoreValues.left + profileCoreValues.right)/2 + 0.5),
               (int) ((profileCoreValues.leadingEdgeY + profileCoreValues.trailingEdgeY)/2 + 0.5));
        profileCoreValues = getLeadingAndTrailingEdge();
        drawMajorAxis(profileCoreValues);
        showBitmap();
        sleep();
        DrawingUtils.cleanupBitmap(imageBuffer);
        sleep();
        
        return profileCoreValues;
    }

    /**
     * Finds the foil's bounding box and chord ends by scanning each column for pixels whose bits
     * 16 to 23 are non-zero. The red fill sets those bits, while the background, the cyan marks
     * and the green axis leave them at zero. If no such pixel exists, left stays at width-1, right
     * stays at 0 and both edge heights stay at height/2.
     */
    private ProfileCoreValues getLeadingAndTrailingEdge() {
        int left = width - 1,
            top = height - 1,
            right = 0,
            bottom = 0,
            t;
        double leadingEdgeY = height/2,
               trailingEdgeY = height/2;
   
        // t ends at the first marked row of column x, or at height when the column is empty; b
        // then searches from the bottom, and a column with no mark leaves every value unchanged.
        for (int x = 0; x < width; x++) {
            for (t = 0; t < height; t++)
                if (((imageBuffer[t * width + x] >> 16) & 0xff) != 0)
                    break;
            for (int b = height - 1; b >= 0; b--)
                if (((imageBuffer[b * width + x] >> 16) & 0xff) != 0) {
                    if (top > t)
                        top = t;
                    if (bottom < b)
                        bottom = b;
                    // left still holding its width-1 start value identifies the first marked
                    // column; the leading edge height is the midpoint of that column's top and
                    // bottom marks.
                    if (left == width - 1) {
                        left = x;
                        leadingEdgeY = (t + b)/2.0;
                    }
                    right = x;
                    trailingEdgeY = (t + b)/2.0;
                    break;
                }
        }
        // right and trailingEdgeY are overwritten for every marked column, so they end at the last
        // one.
        return new ProfileCoreValues(width, height, top, right, bottom, left, leadingEdgeY, trailingEdgeY);
    }


    /**
     * Draws the chord in 0x00ff00 from the leading edge to the trailing edge, plus a short
     * vertical tick at its middle.
     */
    private void drawMajorAxis(ProfileCoreValues profileCoreValues) {
        DrawingUtils.drawLine(imageBuffer,
                profileCoreValues.left,
                (int) (profileCoreValues.leadingEdgeY + 0.5),
                profileCoreValues.right,
                (int) (profileCoreValues.trailingEdgeY + 0.5),
                lineThickness,
                0x00ff00,
                width,
                height);

        // The tick spans 0.9 to 1.1 times the mean chord height, for example rows 180 to 220 when
        // both ends sit at row 200.
        DrawingUtils.drawLine(imageBuffer,
                (profileCoreValues.left + profileCoreValues.right)/2,
                (int) ((profileCoreValues.leadingEdgeY + profileCoreValues.trailingEdgeY)*0.45 + 0.5),
                (profileCoreValues.left + profileCoreValues.right)/2,
                (int) ((profileCoreValues.leadingEdgeY + profileCoreValues.trailingEdgeY)*0.55 + 0.5),
                lineThickness,
                0x00ff00,
                width,
                height);
    }

    /**
     * Can be called from worker threads: the pixel copy happens on the caller's thread, while only
     * the invalidate is posted to the UI thread. previewBitmap must already exist, which
     * updateImageViews ensures.
     */
    private void showBitmap() {
        previewBitmap.copyPixelsFromBuffer(IntBuffer.wrap(imageBuffer));
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                profileImage.invalidate();
            }
        });
    }

    /**
     * Moves every pixel by dx and dy into a fresh array; the modulo wraps pixels that leave one
     * edge back in at the opposite edge, so nothing is dropped.
     */
    private void centerFoil(int dx, int dy) {
        int localImageBuffer[] = new int[imageBuffer.length];

        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                localImageBuffer[(x + dx + width)%width + ((y + dy + height)%height) * width] = imageBuffer[x + y * width];
        imageBuffer = localImageBuffer;
    }

    /**
     * Levels the chord by rotating the image about the chord midpoint. Each destination pixel
     * looks up its source position through rotPoint and blends the four surrounding source pixels
     * bilinearly. Only bits 16 to 23 are kept, so the background shading and overlay colours are
     * removed and the result holds alpha plus the blended foil mask.
     */
    private void rotateBitmap(ProfileCoreValues profileCoreValues) {
        // The chord slope gives the angle. With the leading edge at (100,200) and the trailing
        // edge at (500,240), alpha = atan(40/400), about 0.0997 rad.
        double alpha = Math.atan((profileCoreValues.trailingEdgeY - profileCoreValues.leadingEdgeY) /
                                 (profileCoreValues.right - profileCoreValues.left)),
               newPos[],
               p1m,
               p2m,
               p3m,
               p4m;
        int localImageBuffer[] = new int[imageBuffer.length],
            majorx, majory, pr, p1r, p2r, p3r, p4r;
        double minorx, minory;
        int p1, p2, p3, p4;

        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++) {
                newPos = rotPoint((profileCoreValues.left + profileCoreValues.right)/2, (profileCoreValues.leadingEdgeY + profileCoreValues.trailingEdgeY)/2, x, y, alpha);
                majorx = (int) newPos[0];
                majory = (int) newPos[1];
                minorx = newPos[0]%1.0;
                minory = newPos[1]%1.0;

                // Any neighbour index outside the array throws, and that destination pixel stays 0
                // in the new buffer.
                try {
                    p1 = imageBuffer[majorx + majory * width] & 0xffffff;
                    p1r = (p1 >> 16) & 0xff;
                    p2 = imageBuffer[(int) (newPos[0] + 0.99999) + majory * width] & 0xffffff;
                    p2r = (p2 >> 16) & 0xff;
                    p3 = imageBuffer[majorx + (int) (newPos[1] + 0.99999) * width] & 0xffffff;
                    p3r = (p3 >> 16) & 0xff;
                    p4 = imageBuffer[(int) (newPos[0] + 0.99999) + (int) (newPos[1] + 0.99999) * width] & 0xffffff;
                    p4r = (p4 >> 16) & 0xff;
                    // Bilinear weights add up to 1; for a source position at fraction (0.25, 0.5)
                    // they are 0.375, 0.125, 0.375 and 0.125.
                    p1m = (1.0 - minorx) * (1.0 - minory);
                    p2m = minorx * (1.0 - minory);
                    p3m = (1.0 - minorx) * minory;
                    p4m = minorx * minory;
                    pr = (int) (p1r * p1m +
                                p2r * p2m +
                                p3r * p3m +
                                p4r * p4m);
                    localImageBuffer[x + y * width] = 0xff000000 |
                            Math.min(Math.max(pr, 0), 255)  << 16;
                } catch (ArrayIndexOutOfBoundsException e) {}
            }
        imageBuffer = localImageBuffer;
    }

    /**
     * Rotates (x,y) by alpha about the centre. In the example above, the destination (500,220)
     * maps back to about (499,239.9), which is where the trailing edge lay, so that end is pulled
     * up level.
     */
    private double[] rotPoint(double centerX, double centerY, double x, double y, double alpha) {
        return new double[] {(x - centerX) * Math.cos(alpha) - (y - centerY) * Math.sin(alpha) + centerX,
                             (y - centerY) * Math.cos(alpha) + (x - centerX) * Math.sin(alpha) + centerY};
    }

    /**
     * Counts marked pixels in the four quadrants around the given point, then flips the image
     * horizontally and vertically as needed so that the left half and the upper half hold at least
     * as many marked pixels as their opposites. The centre row and column count in two quadrants
     * each. Both flips act about the image centre, not the given point.
     */
    private void mirror(int centerX, int centerY) {
        int upperLeft = 0, upperRight = 0, lowerLeft = 0, lowerRight = 0, t = 0;
        
        for (int y = 0; y <= centerY; y++)
            for (int x = 0; x <= centerX; x++)
                if ((imageBuffer[x + y * width] & 0xff0000) > 0)
                    upperLeft++;
        for (int y = 0; y <= centerY; y++)
            for (int x = centerX; x < width; x++)
                if ((imageBuffer[x + y * width] & 0xff0000) > 0)
                    upperRight++;
        for (int y = centerY; y < height; y++)
            for (int x = 0; x <= centerX; x++)
                if ((imageBuffer[x + y * width] & 0xff0000) > 0)
                    lowerLeft++;
        for (int y = centerY; y < height; y++)
            for (int x = centerX; x < width; x++)
                if ((imageBuffer[x + y * width] & 0xff0000) > 0)
                    lowerRight++;
        if (upperLeft + lowerLeft < upperRight + lowerRight)
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width/2; x++) {
                    t = imageBuffer[x + y * width];
                    imageBuffer[x + y * width] = imageBuffer[(width - x - 1) + y * width];
                    imageBuffer[(width - x - 1) + y * width] = t;
                }
        if (upperLeft + upperRight < lowerLeft + lowerRight)
            for (int y = 0; y < height/2; y++)
                for (int x = 0; x < width; x++) {
                    t = imageBuffer[x + y * width];
                    imageBuffer[x + y * width] = imageBuffer[x + (height - y - 1) * width];
                    imageBuffer[x + (height - y - 1) * width] = t;
                }
    }

    /**
     * Pause between drawing stages; it blocks the calling thread, which here is the background
     * worker.
     */
    private void sleep() {
        try {
            Thread.sleep(150); //milliseconds
        } catch(InterruptedException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The message view sits in a FrameLayout so the margins give the dialog text padding.
        final TextView message = new TextView(this);
        FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);      
        params.topMargin = 15;
        params.bottomMargin = 17;
        params.leftMargin = 25;
        params.rightMargin = 25;
        message.setLayoutParams(params);
        container.addView(message);

        switch (item.getItemId()) {
            case R.id.menu_load_new_image:
                // Ignored while a comparison is running, because a new image would replace buffers
                // the threads still use.
                if (menuAllowLoadNewImage)
                    findAndLoadImage(false);
                break;
            case R.id.menu_howto:
                message.setText(Html.fromHtml(getString(R.string.popup_text_howto,
                                            getString(R.string.app_name),
                                            getString(R.string.menu_load_new_image),
                                            getString(R.string.alt_do_run))));
                message.setMovementMethod(LinkMovementMethod.getInstance());
                new AlertDialog.Builder(this)
                .setIcon(0)
                .setTitle(R.string.menu_howto)
                .setView(container)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
                break;
            case R.id.menu_about:
                // Shown as the version if the package lookup fails.
                String versionName = "?.??";
                try {
                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                // Profiles are loaded on demand so that the about text can include their count;
                // the dialog is skipped if loading leaves them null.
                if (profiles == null)
                    loadProfiles();
                if (profiles != null) {
                    message.setText(Html.fromHtml(getString(R.string.popup_text_about, profiles.length)));
                    message.setMovementMethod(LinkMovementMethod.getInstance());
                    new AlertDialog.Builder(this)
                    .setIcon(0)
                    .setTitle(getString(R.string.app_name) + " v" + versionName)
                    .setView(container)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).show();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Opens the system document picker for JPEG files; the chosen file arrives in
     * onActivityResult.
     */
    private void findAndLoadImage(boolean toast) {
        if (toast)
            Toast.makeText(this, 
                getString(R.string.toast_choose_profile_image),
                Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/jpeg");
        startActivityForResult(intent, PICK_IMAGE_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or any other request code leaves the current image untouched.
        if ((requestCode == PICK_IMAGE_FILE) && (resultCode == RESULT_OK))
            processImage(data.getData());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Keeps left at or below right and top at or below bottom by dragging the opposite slider
     * along, which guarantees the minimum crop described in updateImageViews. Any change, from the
     * user or from code, redraws the preview once an image exists.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (seekBar == slider_left) {
                if (slider_right.getProgress() < progress)
                    slider_right.setProgress(progress);
            } else if (seekBar == slider_top) {
                if (slider_bottom.getProgress() < progress)
                    slider_bottom.setProgress(progress);
            } else if (seekBar == slider_right) {
                if (slider_left.getProgress() > progress)
                    slider_left.setProgress(progress);
            } else if (seekBar == slider_bottom) {
                if (slider_top.getProgress() > progress)
                    slider_top.setProgress(progress);
            }
        }
        if (imageRawBuffer != null)
            updateImageViews();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Touching a slider before any image has loaded opens the picker with a hint toast
        // instead.
        if (imageRawBuffer == null)
            findAndLoadImage(true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onClick(View v) {
        // Without an image, a tap on either the preview or the start button opens the picker;
        // after loading, only the start button reacts.
        if (imageRawBuffer == null)
            findAndLoadImage(true);
        else if (v.equals(startButton)) {
            menuAllowLoadNewImage = false;
            slidersAndButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // Processing runs off the UI thread so that the preview can animate through showBitmap
            // while it works.
            new Thread() {

                @Override
                public void run() {
                    process(prepareForProcess());
                }
            }.start();
        }
    }

    /**
     * Creates one ProfileComparatorThread per available processor, each given its own copy of the
     * normalised buffer, then waits for all of them. The ten best scores are then shown with each
     * profile drawn over the normalised image.
     */
    private void process(final ProfileCoreValues profileCoreValues) {
        Thread threads[] = new Thread[Runtime.getRuntime().availableProcessors()];

        // Counting down, the highest id receives the current array and each lower id receives a
        // fresh clone. Main.imageBuffer therefore ends as thread 0's array, which is why
        // setEqualityCheckResult refreshes the preview only for thread 0.
        for (int threadId = threads.length - 1; threadId >= 0; threadId--) {
            if (threadId < threads.length - 1)
                imageBuffer = imageBuffer.clone();
            threads[threadId] = new ProfileComparatorThread(this, threadId, imageBuffer, profileCoreValues);
        }
        // join blocks only the background worker, not the UI thread.
        for (Thread thread: threads)
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        DrawingUtils.cleanupBitmap(imageBuffer);

        // Loading a new image is allowed again once every comparator has finished.
        menuAllowLoadNewImage = true;
        
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Iterator<Map.Entry<Double, Profile>> it = comparisonResults.entrySet().iterator();
                // At most ten entries are shown because there are only ten pairs of result views;
                // iteration runs from the highest score down.
                for (int t = 0; it.hasNext() && t < 10; t++) {
                    Map.Entry<Double, Profile> entry = it.next();
                    TextView label = (TextView) findViewById(result_name[t]);

                    // The score is shown as a percentage with one decimal: 0.87654 becomes
                    // (int)(876.54+0.5)/10.0 = 87.7.
                    label.setText((int) (entry.getKey() * 1000 + 0.5) / 10.0 + "% - " + entry.getValue().getName());
                    ImageView image = (ImageView) findViewById(result_image[t]);
                    image.setAdjustViewBounds(true);
                    image.setMaxWidth(Integer.MAX_VALUE);
                    image.setMaxHeight(Integer.MAX_VALUE);
                    // The local copy shadows the static field, so each result draws its profile
                    // onto its own clone of the normalised image.
                    int[] imageBuffer = Main.imageBuffer.clone();
                    Bitmap bitmap = Bitmap.createBitmap(
                            profileCoreValues.width,
                            profileCoreValues.height,
                            Bitmap.Config.ARGB_8888);
                    DrawingUtils.drawProfile(imageBuffer, entry.getValue(), profileCoreValues);
                    bitmap.copyPixelsFromBuffer(IntBuffer.wrap(imageBuffer));
                    image.setImageBitmap(bitmap);
                }
                profileImage.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                resultList.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Restores the slider defaults (full crop, mid contrast), shows the preview again and clears
     * all results, so that the next run starts from the first profile.
     */
    private void resetUI() {
        slider_top.setProgress(0);
        slider_right.setProgress(100);
        slider_bottom.setProgress(100);
        slider_left.setProgress(0);
        slider_contrast.setProgress(500);
        menuAllowLoadNewImage = true;
        profileImage.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
        resultList.setVisibility(View.GONE);
        slidersAndButton.setVisibility(View.VISIBLE);
        profileInProcessCounter = 0;
        comparisonResults.clear();
        resultList.scrollTo(0, 0);
    }

    @Override
    synchronized public Profile getNextProfile() {
        if (profiles == null)
            loadProfiles();
        return profiles != null && profileInProcessCounter < profiles.length ?
                profiles[profileInProcessCounter++] :
                null;
    }

    /**
     * Reads the raw profile list. The first line is a name, and every following line matching
     * valuePattern adds an x,y point to the current profile. Any other line, a blank one included,
     * closes that profile and starts a new one named by the line. Each profile gets its position
     * in the list as its index, and the progress bar maximum is set to the profile count.
     */
    private void loadProfiles() {
        try {
            Vector<Profile> profilesT = new Vector<Profile>();
            Profile profile;
            String line;
            Matcher m;
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(
                            getResources().openRawResource(R.raw.profiles)));

            // The first line is always taken as a name, even if it looks like coordinates.
            for (profile = new Profile(profilesT.size(), r.readLine());
                    (line = r.readLine()) != null;)
                if ((m = valuePattern.matcher(line)).matches())
                    profile.addPoints(new Double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))});
                else {
                    profilesT.add(profile);
                    profile = new Profile(profilesT.size(), line);
                }
            // The last profile has no following name line, so it is added after the loop ends.
            profilesT.add(profile);
            r.close();
            profiles = profilesT.toArray(new Profile[profilesT.size()]);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        progressBar.setMax(profiles.length);
    }

    @Override
    synchronized public void setEqualityCheckResult(int threadIndex, Profile profile, double equalityCheckResult) {
        comparisonResults.put(equalityCheckResult, profile);
        progressBar.incrementProgressBy(1);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressBar.invalidate();
            }
        });
        // Thread 0 works on the array that Main.imageBuffer points to, so refreshing for it lets
        // the preview show that thread's buffer.
        if (threadIndex == 0)
            showBitmap();
    }
}
