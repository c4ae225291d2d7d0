/*
 * Builds a camera tile for an overlay page: a video surface of the configured size and, when
 * tilt/pan or zoom is enabled, a control panel to its right whose buttons send camera-control
 * requests. The setters only store configuration, and nothing is built until setScale runs.
 * setScale sizes and positions the tile against PageLoader's screen size, adds the control
 * buttons, wires their press callbacks according to cameraType, and then adds either the video
 * surface or an error box. show and hide start and release playback, and detaching from the window
 * releases it too. Each button press fires its request on a new thread through
 * ServerController.pingUrl.
 */
package app.overlay.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Size;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.data.AppSettings;
import app.media.xml.PageLoader;
import app.services.InfusionController;
import app.services.ServerController;

import java.io.File;

import www.lifetronic.it.sweethome.R;
import www.lifetronic.it.sweethome.activities.VantageActivity;

public class CameraView extends RelativeLayout {

    /**
     * Selects which URL set the control buttons get in setScale. Only the two values matched in
     * the switch wire callbacks; any other value leaves the buttons without actions.
     */
    private String cameraType;
    /**
     * Width, height and position are unscaled page units, and setScale multiplies each by scale.
     */
    private int width;
    private int height;
    private int cameraX;
    private int cameraY;
    /**
     * Either flag adds the control panel and widens the tile by 214 units. tiltPanEnabled adds the
     * five direction buttons, and zoomEnabled adds the two zoom buttons.
     */
    private boolean tiltPanEnabled;
    private boolean zoomEnabled;
    /**
     * Camera base address. It is parsed for the control URLs and is the stream source when
     * InfusionController.lastConnectedPrimary is true. A null or empty value replaces the stream
     * with an error message.
     */
    private String ipAddress;
    /**
     * Optional. When it is non-empty, setPTZ_AXIS appends it to every one of its URLs as a camera
     * query parameter.
     */
    private String channel;
    private String username;
    private String password;




    /**
     * These stay null until addControlButtons creates them, and only the enabled groups are
     * created. The setPTZ_ methods check each button before attaching a callback.
     */
    private VantageButton tiltUpButton;
    private VantageButton tiltDownButton;
    private VantageButton panLeftButton;
    private VantageButton panRightButton;
    private VantageButton centerButton;
    private VantageButton zoomInButton;
    private VantageButton zoomOutButton;


    /**
     * Names of each button's normal background graphic, handed unchanged to VantageButton in
     * createButton.
     */
    private String tiltUpImage;
    private String tiltDownImage;
    private String panLeftImage;
    private String panRightImage;
    private String centerButtonImage;
    private String zoomInImage;
    private String zoomOutImage;


    /**
     * Pressed-state background names, paired one to one with the normal-state fields above.
     */
    private String tiltUpImagePressed;
    private String tiltDownImagePressed;
    private String panLeftImagePressed;
    private String panRightImagePressed;
    private String centerButtonImagePressed;
    private String zoomInImagePressed;
    private String zoomOutImagePressed;

    /**
     * Icon file names. createButton loads each one from VantageActivity.imagesDir and offsets the
     * icon only if the file decodes.
     */
    private String tiltUpIcon;
    private String tiltDownIcon;
    private String panLeftIcon;
    private String panRightIcon;
    private String centerIcon;
    private String zoomInIcon;
    private String zoomOutIcon;





    /**
     * Created only by addCameraSurface. It stays null when the error box is shown instead, which
     * is why show and hide check it.
     */
    private VlcCameraView cameraSurface;

    /**
     * Scale factor last passed to setScale. createButton, addCameraSurface and setErrorMessageView
     * all read it, so it has to be assigned before they run.
     */
    float scale;



    public CameraView(Context context) {
        super(context);
    }

    /**
     * Makes the surface visible and starts playback. It does nothing when setScale added an error
     * box instead of a surface.
     */
    public void show(){
        if(cameraSurface != null){
            cameraSurface.setVisibility(VISIBLE);
            cameraSurface.play();
        }
    }

    /**
     * Hides the surface and releases its player. onDetachedFromWindow calls this as well.
     */
    public void hide(){
        if(cameraSurface != null){
            cameraSurface.setVisibility(INVISIBLE);
            cameraSurface.release();
        }
    }

    /**
     * Builds the whole tile and reads every configuration field, so it runs after all setters.
     * Each call adds new child views and replaces the button fields, so a second call stacks
     * another set over the first.
     */
    public void setScale(float scale){
        this.scale = scale;

        RelativeLayout.LayoutParams lp_camera;

        // the PTZ control panel takes 214 extra units to the right of the camera
        if(tiltPanEnabled || zoomEnabled){
            lp_camera = new RelativeLayout.LayoutParams((int) ((width + 214)  * scale), (int) (height * scale));
        } else {
            lp_camera = new RelativeLayout.LayoutParams((int) (width  * scale), (int) (height * scale));
        }

        float left;
        float right;
        float top;
        float bottom;

        // When the tile runs past the screen's right edge, the right margin becomes minus the
        // overflow. Example: screen width 1280, cameraX 1200 and width 200 give right = -120.
        if(cameraX + width > PageLoader.getScreenSize().getWidth()){
            left = cameraX;
            right = -((cameraX + width) - PageLoader.getScreenSize().getWidth());
        } else {
            left = cameraX;
            right = 0;
        }

        // The same rule applies vertically. Example: cameraY 700 and height 200 on an 800-high
        // screen give bottom = -100.
        if(cameraY + height > PageLoader.getScreenSize().getHeight()){
            top = cameraY;
            bottom = -((cameraY + height) - PageLoader.getScreenSize().getHeight());
        } else {
            top = cameraY;
            bottom = 0;
        }

        // Each margin is scaled by the same factor as the size, so with scale 1.5 the example's
        // -120 becomes -180.
        lp_camera.setMargins((int) (left * scale), (int) (top * scale), (int) (right * scale), (int) (bottom * scale));
        super.setLayoutParams(lp_camera);

        // Callbacks are wired after addControlButtons because the button fields are null until
        // then. cameraType must be non-null here, since a switch on a null String throws
        // NullPointerException.
        if(tiltPanEnabled || zoomEnabled){
            addControlButtons();
            switch (cameraType){
                case "PanasonicKX":
                    setPTZ_PANASONIC(ipAddress);
                    break;
                case "Axis2100":
                    setPTZ_AXIS(ipAddress);
                    break;
            }

        }

        // In auto-start mode no stream is opened, and the demo_mode message fills the video area
        // instead.
        if(!AppSettings.getInstance().isAutoStart()){
            // Null and empty addresses both take the error path rather than creating a surface.
            if(ipAddress != null && !ipAddress.equals("")){
                addCameraSurface();
            } else {
                setErrorMessageView(R.string.cameraInvalidIpAddress);
            }
        } else {
            setErrorMessageView(R.string.demo_mode);
        }

    }

    private void sendCommand(String ip, String port){
        // pingUrl takes the bare scheme and does network I/O, so it runs off the UI thread.
        new Thread(() -> ServerController.pingUrl(ip, port.replace("://", ""))).start();
    }

    private void setPTZ_AXIS(final String url){
        String[] url_split = url.split("/");
        // An address with no slash, such as a bare host name, yields a single piece, and the
        // buttons are then left without callbacks.
        if(url_split.length == 1){
            return;
        }

        // Only the first four characters of the first piece are kept, so the scheme always comes
        // out as four characters followed by ://.
        String port = url_split[0].substring(0, 4) + "://";
        String fullIp = port + url_split[1] + url_split[2] + "/";

        String cam;
        // A null channel and an empty channel both mean that no camera parameter is added.
        if(channel != null && !channel.equals("")){
            cam = "&camera=" + channel;
        } else {
            cam = "";
        }

        // Pan and tilt move by a relative 10 percent per press, and zoom by a relative 1000. The
        // optional camera parameter always comes last.
        final String lPan = fullIp + "axis-cgi/com/ptz.cgi?rpan=10%" + cam;
        final String rPan = fullIp + "axis-cgi/com/ptz.cgi?rpan=-10%" + cam;
        final String dTilt = fullIp + "axis-cgi/com/ptz.cgi?rtilt=-10%" + cam;
        final String uTilt = fullIp + "axis-cgi/com/ptz.cgi?rtilt=10%" + cam;
        final String zPlus = fullIp + "axis-cgi/com/ptz.cgi?rzoom=-1000%" + cam;
        final String zMinus = fullIp + "axis-cgi/com/ptz.cgi?rzoom=1000%" + cam;
        final String home = fullIp + "axis-cgi/com/ptz.cgi?move=home" + cam;

        // Each lambda captures its final URL and the scheme, so a press needs no further lookup.
        // Buttons of a disabled group stay null and are skipped.
        if(panLeftButton != null){
            panLeftButton.setOnButtonPressedCallback(() -> sendAxisPanLeft(lPan, port));
        }
        if(panRightButton != null){
            panRightButton.setOnButtonPressedCallback(() -> sendAxisPanRight(rPan, port));
        }
        if(tiltUpButton != null){
            tiltUpButton.setOnButtonPressedCallback(() -> sendAxisTiltUp(dTilt, port));
        }
        if(tiltDownButton != null){
            tiltDownButton.setOnButtonPressedCallback(() -> sendAxisTiltDown(uTilt, port));
        }
        if(zoomInButton != null){
            zoomInButton.setOnButtonPressedCallback(() -> sendAxisZoomIn(zPlus, port));
        }
        if(zoomOutButton != null){
            zoomOutButton.setOnButtonPressedCallback(() -> sendAxisZoomOut(zMinus, port));
        }
        if(centerButton != null){
            centerButton.setOnButtonPressedCallback(() -> sendAxisHome(home, port));
        }


    }

    /**
     * Each send method here forwards its arguments unchanged to sendCommand. They differ only in
     * which URL their caller passes.
     */
    private void sendAxisPanLeft(String ip, String port){
        sendCommand(ip, port);
    }

    private void sendAxisPanRight(String ip, String port){
        sendCommand(ip, port);

    }

    private void sendAxisTiltUp(String ip, String port){
        sendCommand(ip, port);
    }

    private void sendAxisTiltDown(String ip, String port){
        sendCommand(ip, port);
    }

    private void sendAxisZoomIn(String ip, String port){
        sendCommand(ip, port);
    }

    private void sendAxisZoomOut(String ip, String port){
        sendCommand(ip, port);

    }

    private void sendAxisHome(String ip, String port){
        sendCommand(ip, port);
    }



    /**
     * Uses the same address parsing as setPTZ_AXIS. Here each button maps to one Direction value
     * of nphControlCamera, and channel is not used.
     */
    private void setPTZ_PANASONIC(final String url){
        String[] url_split = url.split("/");
        if(url_split.length == 1){
            return;
        }

        String port = url_split[0].substring(0, 4) + "://";
        String fullIp = port + url_split[1] + url_split[2] + "/";

        // Each press sends one named Direction step rather than a relative amount.
        final String lPan = fullIp + "nphControlCamera?&Direction=PanLeft";
        final String rPan = fullIp + "nphControlCamera?&Direction=PanRight";
        final String uTilt = fullIp + "nphControlCamera?&Direction=TiltUp";
        final String dTilt = fullIp + "nphControlCamera?&Direction=TiltDown";
        final String zPlus = fullIp + "nphControlCamera?&Direction=ZoomWide";
        final String zMinus = fullIp + "nphControlCamera?&Direction=ZoomTele";
        final String home = fullIp + "nphControlCamera?&Direction=HomePosition";

        if(panLeftButton != null){
            panLeftButton.setOnButtonPressedCallback(() -> sendPanasonicPanLeft(lPan, port));
        }
        if(panRightButton != null){
            panRightButton.setOnButtonPressedCallback(() -> sendPanasonicPanRight(rPan, port));
        }
        if(tiltUpButton != null){
            tiltUpButton.setOnButtonPressedCallback(() -> sendPanasonicTiltUp(uTilt, port));
        }
        if(tiltDownButton != null){
            tiltDownButton.setOnButtonPressedCallback(() -> sendPanasonicTiltDown(dTilt, port));
        }
        if(zoomInButton != null){
            zoomInButton.setOnButtonPressedCallback(() -> sendPanasonicZoomIn(zPlus, port));
        }
        if(zoomOutButton != null){
            zoomOutButton.setOnButtonPressedCallback(() -> sendPanasonicZoomOut(zMinus, port));
        }
        if(centerButton != null){
            centerButton.setOnButtonPressedCallback(() -> sendPanasonicHome(home, port));
        }

    }

    /**
     * Thin forwarders to sendCommand, one for each control button.
     */
    private void sendPanasonicTiltUp(String ip, String port){
        sendCommand(ip, port);
    }

    private void sendPanasonicTiltDown(String ip, String port){
        sendCommand(ip, port);
    }

    private void sendPanasonicZoomIn(String ip, String port){
        sendCommand(ip, port);
    }

    private void sendPanasonicZoomOut(String ip, String port){
        sendCommand(ip, port);
    }

    private void sendPanasonicHome(String ip, String port){
        sendCommand(ip, port);
    }

    private void sendPanasonicPanLeft(String ip, String port){
        sendCommand(ip, port);

    }

    private void sendPanasonicPanRight(String ip, String port){
        sendCommand(ip, port);
    }

    /**
     * The icon file is loaded from the images directory only to decide whether to place the
     * icon. A missing file leaves the icon position unset.
     */
    private VantageButton createButton(String icon, String bckgDefault, String bckgPressed, Point position, int oblique, Size size){
        File imagesDir = VantageActivity.imagesDir;

        VantageButton vantageButton = new VantageButton(getContext());
        vantageButton.setIcon(icon);
        vantageButton.setButtonBackgroundDefaultGraphic(bckgDefault);
        vantageButton.setButtonBackgroundPressedGraphic(bckgPressed);
        vantageButton.setIconStateButton(icon);

        Drawable iconButton;

        if(icon != null){
            iconButton = Drawable.createFromPath(imagesDir + File.separator + icon);
        } else {
            iconButton = null;
        }

        // The icon offset is the button centre minus oblique. Example: a tilt button (135 by 65,
        // oblique 10) gets icon x 57.5 and icon y 22.5.
        if(iconButton != null){
            float mX = size.getWidth() / 2f;
            float mY = size.getHeight() / 2f;
            vantageButton.setIconX(mX - oblique);
            vantageButton.setIconY(mY - oblique);
        }

        // The arguments go in the order y first, then x.
        vantageButton.setButtonPosition(position.y, position.x);

        vantageButton.setSize(size.getWidth(), size.getHeight());
        // Uses the scale field, which setScale has already updated by the time addControlButtons
        // calls this.
        vantageButton.bindLayout(scale, null);

        return vantageButton;
    }

    /**
     * Adds a panel 214 units wide beside the video area and fills it with the enabled buttons.
     * Button positions and sizes are given in unscaled panel coordinates.
     */
    private void addControlButtons(){

        RelativeLayout lyt_all = new RelativeLayout(getContext());
        int heightControls;

        // The extra 40 units of height hold the zoom row, which starts at y 188 and is 61 high, so
        // it ends at 249.
        if(zoomEnabled){
            heightControls = 250;
        } else {
            heightControls = 210;
        }

        RelativeLayout.LayoutParams lp_all = new RelativeLayout.LayoutParams((int) (214 * scale), (int) (heightControls * scale));
        // The left margin equals the video width, and the top margin centres the panel on the
        // video. Example: height 400, zoom on and scale 1 give 200 - 125 = 75.
        lp_all.setMargins((int) (width * scale), (int) ((height * scale) / 2f - (heightControls * scale) / 2f), 0, 0);

        lyt_all.setLayoutParams(lp_all);

        super.addView(lyt_all);

        if (tiltPanEnabled) {

            // Cross layout: tilt buttons above and below, pan buttons left and right, and the
            // centre button between them.
            tiltUpButton = createButton(tiltUpIcon, tiltUpImage, tiltUpImagePressed, new Point(44, 5), 10, new Size(135, 65));
            tiltDownButton = createButton(tiltDownIcon, tiltDownImage, tiltDownImagePressed, new Point(44, 143), 10, new Size(135, 65));
            panLeftButton = createButton(panLeftIcon, panLeftImage, panLeftImagePressed, new Point(10, 39), 10, new Size(65, 135));
            panRightButton = createButton(panRightIcon, panRightImage, panRightImagePressed, new Point(151, 39), 10, new Size(65, 135));
            centerButton = createButton(centerIcon, centerButtonImage, centerButtonImagePressed, new Point(68, 63), 15, new Size(88, 88));

            lyt_all.addView(tiltUpButton);
            lyt_all.addView(tiltDownButton);
            lyt_all.addView(panLeftButton);
            lyt_all.addView(panRightButton);
            lyt_all.addView(centerButton);
        }

        if(zoomEnabled){
            int leftMargin;
            // Zoom-in sits at x 153 when the direction pad is present and at x 80 without it.
            // Zoom-out stays at x 10 in both cases.
            if(tiltPanEnabled){
                leftMargin = 153;
            } else {
                leftMargin = 80;
            }

            zoomInButton = createButton(zoomInIcon, zoomInImage, zoomInImagePressed, new Point(leftMargin, 188), 12, new Size(61, 61));
            zoomOutButton = createButton(zoomOutIcon, zoomOutImage, zoomOutImagePressed, new Point(10, 188), 12, new Size(61, 61));
            lyt_all.addView(zoomInButton);
            lyt_all.addView(zoomOutButton);
        }

    }

    /**
     * The surface matches the scaled video size only, and the control panel is a separate sibling.
     * InfusionController.lastConnectedPrimary is read once here, so a later change does not swap
     * the source; when it is true, ipAddress is the URL.
     */
    private void addCameraSurface(){

        cameraSurface = new VlcCameraView(getContext());

        RelativeLayout.LayoutParams lp_surface = new RelativeLayout.LayoutParams((int) (width * scale), (int) (height * scale));
        cameraSurface.setLayoutParams(lp_surface);
        super.addView(cameraSurface);
        if(InfusionController.lastConnectedPrimary){
            cameraSurface.setUrl(ipAddress);
        } else {
            cameraSurface.setUrl(password);
        }

    }

    /**
     * Shows the given string resource in red over the camera background drawable, in a box sized
     * like the video area, in place of a stream.
     */
    private void setErrorMessageView(int message){
        TextView textError = new TextView(getContext());
        textError.setTextColor(Color.RED);
        textError.setTextSize(10F);
        textError.setText(getContext().getString(message));

        RelativeLayout layout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams lp_surface = new RelativeLayout.LayoutParams((int) (width * scale), (int) (height * scale));
        layout.setLayoutParams(lp_surface);
        layout.setBackground(getContext().getDrawable(R.drawable.camera_background));
        super.addView(layout);

        layout.addView(textError);
    }

    /**
     * Releases playback when the tile leaves the window, so the player is not left running after
     * the view is removed.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        hide();
    }

    //Builders

    public void setCameraType(String cameraType) {
        this.cameraType = cameraType;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setCameraX(int cameraX) {
        this.cameraX = cameraX;
    }

    public void setCameraY(int cameraY) {
        this.cameraY = cameraY;
    }

    public void setTiltPanEnabled(boolean tiltPanEnabled) {
        this.tiltPanEnabled = tiltPanEnabled;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTiltUpImage(String tiltUpImage) {
        this.tiltUpImage = tiltUpImage;
    }

    public void setTiltDownImage(String tiltDownImage) {
        this.tiltDownImage = tiltDownImage;
    }

    public void setPanLeftImage(String panLeftImage) {
        this.panLeftImage = panLeftImage;
    }

    public void setPanRightImage(String panRightImage) {
        this.panRightImage = panRightImage;
    }

    public void setCenterButtonImage(String centerButtonImage) {
        this.centerButtonImage = centerButtonImage;
    }

    public void setZoomInImage(String zoomInImage) {
        this.zoomInImage = zoomInImage;
    }

    public void setZoomOutImage(String zoomOutImage) {
        this.zoomOutImage = zoomOutImage;
    }

    public void setTiltUpImagePressed(String tiltUpImagePressed) {
        this.tiltUpImagePressed = tiltUpImagePressed;
    }

    public void setTiltDownImagePressed(String tiltDownImagePressed) {
        this.tiltDownImagePressed = tiltDownImagePressed;
    }

    public void setPanLeftImagePressed(String panLeftImagePressed) {
        this.panLeftImagePressed = panLeftImagePressed;
    }

    public void setPanRightImagePressed(String panRightImagePressed) {
        this.panRightImagePressed = panRightImagePressed;
    }

    public void setCenterButtonImagePressed(String centerButtonImagePressed) {
        this.centerButtonImagePressed = centerButtonImagePressed;
    }

    public void setZoomInImagePressed(String zoomInImagePressed) {
        this.zoomInImagePressed = zoomInImagePressed;
    }

    public void setZoomOutImagePressed(String zoomOutImagePressed) {
        this.zoomOutImagePressed = zoomOutImagePressed;
    }

    public void setTiltUpIcon(String tiltUpIcon) {
        this.tiltUpIcon = tiltUpIcon;
    }

    public void setTiltDownIcon(String tiltDownIcon) {
        this.tiltDownIcon = tiltDownIcon;
    }

    public void setPanLeftIcon(String panLeftIcon) {
        this.panLeftIcon = panLeftIcon;
    }

    public void setPanRightIcon(String panRightIcon) {
        this.panRightIcon = panRightIcon;
    }

    public void setCenterIcon(String centerIcon) {
        this.centerIcon = centerIcon;
    }

    public void setZoomInIcon(String zoomInIcon) {
        this.zoomInIcon = zoomInIcon;
    }

    public void setZoomOutIcon(String zoomOutIcon) {
        this.zoomOutIcon = zoomOutIcon;
    }
}
