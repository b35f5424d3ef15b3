/*
 * Shows a map picture for a located or searched point, lets the user move a pin by tap or drag,
 * zoom between levels 12 and 18, and share the result. Control runs as a chain of asynchronous
 * steps: a location result (onReceive) or a typed query (setResultData) feeds selectResult, whose
 * task answers in toUI with type 14 (a POI list, shown by showResultList and fed back to
 * selectResult) or type 20 (a label and map URL, which requestMapImage downloads into mapFilePath
 * and the default branch of toUI decodes). resultLocation holds the current longitude, latitude,
 * label and POI uid and is shared by these steps; offsetX/offsetY and dragDeltaX/dragDeltaY track
 * pin and map displacement in screen pixels. Result lists and error messages are not shown at once
 * but flagged and opened in onDraw after postInvalidate. Sharing goes through onCompelet, which
 * uploads the current parameters, and its answer is handled as toUI type 15.
 */
package com.baidu.input.multimedia;

import com.baidu.padinput.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.MultiMediaUploadTask;
import com.baidu.LocationClient;
import com.baidu.FileWriteTask;
import com.baidu.SearchTask;
import com.baidu.LocationListener2;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ActivityLauncher;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.FileUtil;
import com.baidu.ReceiveCallback;
import com.baidu.padinput.MultiMediaActivity;
import com.baidu.ListUiCallback;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the dialog cancel and click listeners so the progress dialog and result list report
 * back here, plus the location, receive and list-UI callbacks through which the tasks deliver
 * data.
 */
public final class GeoLocateView extends View implements DialogInterface.OnCancelListener,
    DialogInterface.OnClickListener, LocationListener2, MultiMediaCallback, ReceiveCallback, ListUiCallback {
  /**
   * Start types passed to setStartType; the stored value also decides which usage counter is
   * bumped on share.
   */
  public static final byte TO_LOCATE = 2;
  public static final byte TO_SEARCH = 1;
  private LocationClient locationSession; // 定位对象
  /**
   * Flat POI list, six slots each: 0 decoded name, 1 longitude, 2 latitude, 3 address or null, 4
   * readable distance, 5 uid or null.
   */
  private String[] results; // 搜索结果
  /**
   * Four slots: 0 longitude, 1 latitude, 2 label text (may contain one line break), 3 POI uid;
   * null until the first location result or search.
   */
  private String[] resultLocation; // 结果所在location
  private byte startType; // 开始进入view时的动作
  /**
   * Index into ResourceStrings.extraLabels, set by showMessage and read by showErrorMessage on the
   * next draw.
   */
  private byte messageIndex; // 消息编号
  /**
   * Index of the pressed bottom button, 0 to 4, or -1 when none; set on touch down, cleared on
   * release or drag.
   */
  private byte selectedButton;
  private boolean pendingMessage; // 是否显示消息
  /**
   * Decides in setupLocation whether the location client is resumed or paused before it starts.
   */
  private boolean useCurrentLocation;
  private boolean needsReload;
  /**
   * Set by a successful search so that the next onDraw opens the result list.
   */
  private boolean resultsReady; // 显示查询结果列表
  /**
   * True when a tap moved the pin, so the following reverse lookup only refreshes the label
   * instead of downloading a new map.
   */
  private boolean moved;
  private NinePatch barPatch; // 按钮栏
  private NinePatch selectedPatch;
  private Bitmap[] iconBitmaps; // 按钮图标
  private Bitmap mapBitmap; // 获取的地图图片
  private Bitmap pinBitmap;
  private Paint paint;
  private Rect[] buttonRects; // 按钮矩形区域
  private int iconSize; // 图标大小
  private int padding;
  private int buttonWidth; // 按钮宽度
  private int marginLeft;
  /**
   * Finger displacement since touch down; the map is drawn shifted by it until the new picture
   * arrives.
   */
  private int dragDeltaX; // 拖动时手指移动的偏移位置
  private int dragDeltaY;
  private int lastTouchX; // 上次点击位置
  private int lastTouchY;
  /**
   * Pin position relative to the map center, in screen pixels.
   */
  private int offsetX; // 地图拖动的偏移
  private int offsetY;
  private int touchDownX; // 开始点击位置
  private int touchDownY;
  private int barHeight;
  /**
   * Smaller of screen width and height; the picture is scaled up to this size and requested at
   * four fifths of it.
   */
  private int mapSize; // 要显示的图片尺寸
  private int viewHeight;
  private int centerX;
  private int centerY;
  /**
   * Reset to 15 on each start and kept between 12 and 18 by the zoom buttons.
   */
  private int zoomLevel;
  /**
   * Id of the view whose action started the share; toUI case 15 compares it with the publish
   * button.
   */
  private int dialogId;
  /**
   * Factor by which the downloaded picture was enlarged to mapSize, 1.0 when used as is;
   * shiftLocation divides pixel offsets by it.
   */
  private float mapScale; // 地图图片的缩放
  private TextView locateButton; // 定位按钮
  private TextView searchButton; // 搜索按钮
  private TextView statusText; // 顶部状态文字提示
  private String searchUrl; // 查询URL
  private String requestUrl; // 查询到的地图URL
  private String label; // 提示标签
  /**
   * The map picture is downloaded here and the shared JPEG is written back to the same path.
   */
  private String mapFilePath;
  private String query;
  private String latitude;
  private String longitude;
  private ProgressDialog progressDialog;

  public GeoLocateView(Context context, View view) {
    super(context);

    // 获取按钮大小图标，设置图片尺寸
    iconBitmaps = new Bitmap[5];
    // The five button icons come from consecutive resource ids, in the order the buttons are laid
    // out.
    for (int i = 0; i < 5; i++) {
      iconBitmaps[i] = BitmapFactory.decodeResource(context.getResources(), 2130837513 + i);
    }
    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), 2130837518);
    // Bar and highlight images are drawn as nine-patches so they stretch to any rectangle without
    // distorting their borders.
    byte[] ninePatchChunk = bitmap.getNinePatchChunk();
    barPatch = new NinePatch(bitmap, ninePatchChunk, null);
    Bitmap selectedBitmap = BitmapFactory.decodeResource(context.getResources(), 2130837519);
    ninePatchChunk = selectedBitmap.getNinePatchChunk();
    selectedPatch = new NinePatch(selectedBitmap, ninePatchChunk, null);
    pinBitmap = BitmapFactory.decodeResource(context.getResources(), 2130837520);
    buttonRects = new Rect[5];
    // Sizes follow AppState.pixelScale; at 1.5 the icon is 36 px and the bar 82 px (82.5 truncated).
    iconSize = (int) (24 * AppState.pixelScale);
    padding = (int) (16 * AppState.pixelScale);
    barHeight = (int) (55 * AppState.pixelScale);
    marginLeft = (int) (8 * AppState.pixelScale);
    buttonWidth = (int) (65 * AppState.pixelScale);
    paint = new Paint();

    // Both TextViews live in the hosting layout passed as view; they start disabled and onDraw
    // enables them only while a map is shown.
    locateButton = (TextView) view.findViewById(R.id.btn_route); // 定位
    setViewState(locateButton, false);
    locateButton.setText(ResourceStrings.extraLabels[9]);
    searchButton = (TextView) view.findViewById(R.id.btn_publish); // 搜索
    setViewState(searchButton, false);
    statusText = (TextView) view.findViewById(R.id.geo_status); // 位置状态
    // -1 means no button is pressed.
    selectedButton = -1;
    mapFilePath = ResourceStrings.mainLabels[39] + "geo.jpg";
    useCurrentLocation = false;
    pendingMessage = false;
    resultLocation = null;
    // Computes mapSize once at construction; later configuration changes recompute it.
    onConfigChanged(null);
  }

  @Override
  public Intent getMmIntent() {
    if (mapBitmap == null) return null; // 没图不分享
    Intent intent = null;
    // Null is also returned when the downloaded file cannot be read.
    byte[] content = FileUtil.readFile(mapFilePath, false);
    if (content != null) {
      Bitmap src = mapBitmap;
      // Draws the map and the pin at its current offset into a new RGB_565 bitmap of the same
      // size, so the shared picture shows the pin where the user sees it.
      Bitmap bkBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.RGB_565);
      Canvas bkCanvas = new Canvas();
      bkCanvas.setBitmap(bkBitmap);
      bkCanvas.drawBitmap(src, 0, 0, null);
      bkCanvas.drawBitmap(pinBitmap, (bkBitmap.getWidth() >> 1) + offsetX - (pinBitmap.getWidth() >> 1),
          (bkBitmap.getHeight() >> 1) + offsetY - (pinBitmap.getHeight() >> 1), null);

      ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
      // The JPEG at quality 60 overwrites the downloaded file, so the shared stream points at the
      // composed picture.
      bkBitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteOutputStream);
      byte[] image = byteOutputStream.toByteArray();

      FileUtil.writeFile(mapFilePath, image);
      intent = new Intent();
      intent.setAction(Intent.ACTION_SEND);
      intent.setType("image/jpeg");
      intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mapFilePath));
      // The share is counted under a different usage counter depending on how the view was
      // entered.
      if (startType == TO_SEARCH) {
        AppState.usageStore.incrementInt(1860);
      } else {
        AppState.usageStore.incrementInt(1848);
      }
    }
    return intent;
  }

  @Override
  public boolean isLast() {
    return true;
  }

  @Override
  public void onCancel() {
  }

  @Override // OnCancelListener
  public void onCancel(DialogInterface dialog) {
    // Cancelling the progress dialog or the result list also stops any running location request.
    showProgress(false);
    setupLocation(false);
  }

  @Override // OnClickListener
  public void onClick(DialogInterface dialog, int which) {
    // A non-negative which is the index of a tapped list row; the neutral button reports a
    // negative constant and only closes the progress dialog.
    if (which >= 0) {
      selectResult(which);
    } else {
      showProgress(false);
    }
  }

  @Override
  public void onCompelet(int id) {
    // Sharing needs a current point; without one the call does nothing.
    if (resultLocation != null) {
      // Remembered so toUI case 15 can choose between opening a chooser and finishing the
      // activity.
      dialogId = id;
      ((Activity) getContext()).showDialog(3);
      if (startType == TO_SEARCH) {
        AppState.usageStore.incrementInt(1856);
      } else {
        AppState.usageStore.incrementInt(1844);
      }
      sendShare();
    }
  }

  @Override
  public void onConfigChanged(Configuration cfg) {
    // Example: with minWidth 720 and screenHeight 1280, mapSize is 720.
    mapSize = AppState.minWidth < AppState.screenHeight ? AppState.minWidth : AppState.screenHeight;
  }

  @Override
  public void onDestory() {
    // Location is stopped first so no callback reaches the fields cleared below.
    setupLocation(false);
    showProgress(false);
    statusText = null;
    searchButton = null;
    locateButton = null;
    buttonRects = null;
    mapBitmap = null;
    requestUrl = null;
    searchUrl = null;
    resultLocation = null;
    paint = null;
    query = null;
    barPatch = null;
    selectedPatch = null;
    pinBitmap = null;
    iconBitmaps = null;
    mapFilePath = null;
    results = null;
    latitude = null;
    longitude = null;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawColor(0); // 清除背景
    // Height comes from the clip bounds, so the button bar and map center follow the area actually
    // drawn.
    viewHeight = canvas.getClipBounds().height();
    centerX = AppState.minWidth >> 1;
    centerY = viewHeight >> 1;
    // While dragging, the map is painted shifted by the finger displacement and the pin keeps its
    // offset on top of that.
    int canvasX = centerX + dragDeltaX;
    int canvasY = centerY + dragDeltaY;
    if (mapBitmap != null) { // 搜索到点，绘画地图信息
      canvas.drawBitmap(mapBitmap, canvasX - (mapBitmap.getWidth() >> 1), canvasY - (mapBitmap.getHeight() >> 1), null);
      paint.setColor(0xFF0000FF);
      canvasX += offsetX;
      canvasY += offsetY;
      canvas.drawBitmap(pinBitmap, canvasX - (pinBitmap.getWidth() >> 1), canvasY - (pinBitmap.getHeight() >> 1), null);
      drawLabel(canvas); // 绘画提示标题
    }
    drawButtons(canvas);
    // Locate and share buttons are enabled only while a map picture exists.
    setViewState(locateButton, mapBitmap != null);
    setViewState(searchButton, mapBitmap != null);
    // Deferred dialogs open here; a pending reload takes precedence over the result list, and the
    // message dialog is checked independently.
    if (needsReload) {
      needsReload = false;
      locateButton.setText("");
      ((Activity) getContext()).dismissDialog(3);
      ((Activity) getContext()).showDialog(2);
    } else if (resultsReady) {
      resultsReady = false;
      showResultList();
    }
    if (pendingMessage) {
      pendingMessage = false;
      showErrorMessage();
    }
  }

  @Override
  public void onLocationChanged() {
    // Ignored after setupLocation(false) has dropped the session.
    if (locationSession == null) return;
    locationSession.requestLocation();
  }

  @Override
  public void onReceive(String resultString) {
    // A fresh array replaces the previous point; on any parse failure its slots stay null and the
    // query that follows is sent with an empty location.
    resultLocation = new String[4];
    try {
      JSONObject allDataJson = new JSONObject(resultString);
      JSONObject contentJson = allDataJson.getJSONObject("content");
      JSONObject pointJson = contentJson.getJSONObject("point");
      String x = pointJson.getString("x");
      String y = pointJson.getString("y");
      // A missing or empty coordinate is handled like a parse error.
      if (x == null || y == null || x.length() == 0 || y.length() == 0) {
        throw new Exception();
      } else {
        resultLocation[0] = x;
        resultLocation[1] = y;
        resultLocation[2] = null;
        resultLocation[3] = null;
      }
    } catch (Exception e) {
      if (AppState.otherRecordLog != null) {
        AppState.otherRecordLog.append(3);
      }
    }
    setupLocation(false); // 定位结束，停止定位
    selectResult(-1); // 根据得到的坐标进行反查
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Down selects a button and resets the drag, up performs the button or map action, and every
    // other action, including moves, is treated as a possible drag.
    int posX = (int) event.getX();
    int posY = (int) event.getY();
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        touchDownX = posX;
        touchDownY = posY;
        dragDeltaX = 0;
        dragDeltaY = 0;
        hitTestButton(posX, posY);
        postInvalidate();
        break;
      case MotionEvent.ACTION_UP:
        if (selectedButton >= 0) { // 按钮松开
          switch (selectedButton) {
            case 0: // 手动搜索，设置由手动类型开始
              MultiMediaActivity.keepView = true;
              setStartType(TO_SEARCH);
              break;
            case 1: // 附近地区搜索，设置由从附近开始
              useCurrentLocation = true;
              setStartType(TO_LOCATE);
              break;
            case 2: // 更新地图
              // Refresh reloads the current map URL without changing zoom and recenters the pin.
              if (resultLocation != null && requestUrl != null) {
                if (requestMapImage(false)) {
                  offsetX = 0;
                  offsetY = 0;
                  showProgress(true);
                }
              }
              break;
            case 3: // 缩小地图
              // Zoom steps are accepted only while a map is shown and within 12 to 18;
              // requestMapImage rewrites the zoom value in the URL before downloading.
              if (resultLocation != null && mapBitmap != null && requestUrl != null && zoomLevel > 12) {
                zoomLevel--;
                if (requestMapImage(true)) {
                  offsetX = 0;
                  offsetY = 0;
                  showProgress(true);
                }
              }
              break;
            case 4: // 放大地图
              if (resultLocation != null && mapBitmap != null && requestUrl != null && zoomLevel < 18) {
                zoomLevel++;
                if (requestMapImage(true)) {
                  offsetX = 0;
                  offsetY = 0;
                  showProgress(true);
                }
              }
              break;
            default:
              break;
          }
        } else if (mapBitmap != null) { // 地图区域松开
          // A release with no drag is a tap; taps at or beyond half the map width from the center
          // leave the pin where it was.
          if (dragDeltaX == 0 && dragDeltaY == 0) {
            int deltaX = posX - centerX; // 相对地图中心的位置
            int deltaY = posY - centerY;
            // Example: a 720 px map gives a limit of 360, so a tap 200 px right of center puts the
            // pin 200 px right.
            int limit = mapBitmap.getWidth() >> 1;
            if (Math.abs(deltaX) < limit && Math.abs(deltaY) < limit) {
              offsetX = deltaX; // 标记移到单击处
              offsetY = deltaY;
            }
            // An off-center pin gets new coordinates and a reverse lookup, which moved limits to a
            // label update; y is negated because screen y grows downward while latitude grows
            // northward.
            if (offsetX != 0 || offsetY != 0) {
              moved = true;
              query = null;
              // Clearing the label keeps the old address out of the lookup query.
              resultLocation[2] = null;
              shiftLocation(offsetX, 0 - offsetY); // 重新设置位置再获取
              showProgress(true);
              selectResult(-1);
            }
          } else { // 判断是否需要重新获取地图
            // The pin offset absorbs the drag, so after reload the pin stays at the screen spot it
            // had while dragging.
            query = null;
            offsetX += dragDeltaX;
            offsetY += dragDeltaY;
            int limit = mapBitmap.getWidth() >> 1;
            // Once the pin would fall outside the picture it is recentered and the old label
            // dropped.
            if (Math.abs(offsetX) >= limit || Math.abs(offsetY) >= limit) {
              resultLocation[2] = null; // 清除结果
              offsetX = 0;
              offsetY = 0;
            }
            // The map center moves opposite to the finger on x; y keeps the finger sign because
            // latitude and screen y run in opposite directions.
            shiftLocation(-dragDeltaX, dragDeltaY);
            showProgress(true);
            selectResult(-1);
          }
        }
        selectedButton = -1;
        postInvalidate();
        break;
      default:
        // Moves within AppState.cornerRadius of the last recorded point return early without
        // updating lastTouchX/Y, so slow movement accumulates until it passes the threshold; a
        // drag cancels any button press.
        if (Math.abs(lastTouchX - posX) > AppState.cornerRadius || Math.abs(lastTouchY - posY) > AppState.cornerRadius) {
          selectedButton = -1;
          dragDeltaX = posX - touchDownX;
          dragDeltaY = posY - touchDownY;
          postInvalidate();
        } else {
          return true;
        }
        break;
    }
    lastTouchX = posX;
    lastTouchY = posY;
    return true;
  }

  /**
   * 设置进入此view时传递的查找字符串
   */
  @Override
  public void setResultData(byte[] data, byte dataType) {
    // The bytes are decoded with the platform default charset.
    query = new String(data);
    showProgress(true);
    // Without a point the query waits for a location result, and onReceive then searches with it;
    // otherwise the search runs around the current point at once.
    if (resultLocation == null) {
      setupLocation(true);
    } else {
      // Clearing the label means no addr parameter is sent with the search.
      resultLocation[2] = null;
      selectResult(-1);
    }
  }

  /**
   * 设置由何种方式进入（手动搜索，由定位获取）
   */
  @Override
  public void setStartType(byte startType) {
    this.startType = startType;
    // Each start resets zoom to 15 and forgets any pin move.
    zoomLevel = 15;
    moved = false;
    if (startType == TO_SEARCH) { // 手动输入搜索
      AppState.usageStore.incrementInt(1852);
      statusText.setText(ResourceStrings.extraLabels[3]);
      // Manual search hands off to a launched target to get the query text; locating instead
      // starts a location request at once.
      ActivityLauncher.launchTarget(getContext(), (byte) 26, null);
    } else { // 由定位获取
      AppState.usageStore.incrementInt(1840);
      statusText.setText(ResourceStrings.extraLabels[4]);
      query = null;
      showProgress(true);
      setupLocation(true); // 启动定位
    }
    postInvalidate();
  }

  /**
   * 设置按钮状态
   */
  public void setViewState(TextView view, boolean isEnable) {
    // Disabled buttons get grey text so their state is visible.
    view.setEnabled(isEnable);
    if (isEnable) {
      view.setTextColor(0xFFFFFFFF);
    } else {
      view.setTextColor(0xFF66696B);
    }
  }

  @Override
  public void toUI(int type, String[] results) {
    boolean success;
    switch (type) {
      case 14:
        success = false;
        // Each JSON result fills six slots of this.results; the name is URL-decoded and address
        // and uid stay null when absent.
        if (results != null && results[0].equals("true")) {
          try {
            query = null;
            JSONObject totalJson = new JSONObject(results[1]);
            this.results = null;
            if (totalJson == null) {
              throw new Exception();
            }
            JSONArray resultArray = totalJson.getJSONArray("results");
            int resultCount = resultArray.length();
            // Example: 3 results give 18 strings, POI i starting at slot 6 * i.
            this.results = new String[resultCount * 6]; // 6个标识一个POI
            int preIndex = 0;
            for (int i = 0; i < resultCount; i++) {
              JSONObject resultJson = (JSONObject) resultArray.get(i);
              this.results[preIndex + 0] = resultJson.getString("name");
              this.results[preIndex + 0] = URLDecoder.decode(this.results[preIndex + 0]);
              if (resultJson.has("address")) {
                this.results[preIndex + 3] = resultJson.getString("address");
              }
              if (resultJson.has("uid")) {
                this.results[preIndex + 5] = resultJson.getString("uid");
              }
              this.results[preIndex + 4] = resultJson.getString("distance_readable");
              JSONObject locationJson = new JSONObject(resultJson.getString("location"));
              this.results[preIndex + 1] = locationJson.getString("lng");
              this.results[preIndex + 2] = locationJson.getString("lat");
              preIndex += 6;
            }
            // An empty list counts as failure and shows message 28 instead of a dialog.
            if (resultCount > 0) {
              resultsReady = true;
              postInvalidate();
              success = true;
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        // Every failure, including a JSON error, ends here, and the progress dialog is closed in
        // all cases.
        if (!success) {
          if (AppState.otherRecordLog != null) {
            AppState.otherRecordLog.append(1);
          }
          showMessage((byte) 28);
        }
        showProgress(false);
        break;
      case 15: // 分享成功置为true，失败为false
        // For the publish button the returned share URL goes to a chooser with the current label;
        // otherwise it is stored as a message and the activity closes.
        if (results != null && results[0].equals("true")) {
          if (dialogId == R.id.btn_publish) {
            ((Activity) getContext()).dismissDialog(3);
            ((MultiMediaActivity) getContext()).startIntentChoose(results[1], label);
          } else {
            AppState.setMessage(results[1], (byte) 40);
            ((Activity) getContext()).finish();
          }
        } else {
          if (AppState.otherRecordLog != null) {
            AppState.otherRecordLog.append(4);
          }
          ((Activity) getContext()).dismissDialog(3);
        }
        break;
      default:
        // Any type not matched above is handled as a finished map download: the file is decoded
        // into mapBitmap and upscaled to mapSize when smaller.
        if (results != null && results[0].equals("true")) {
          byte[] content = FileUtil.readFile(mapFilePath, false);
          if (content != null) {
            // The coordinates this picture was drawn for become the base for later pixel-to-degree
            // shifts.
            longitude = resultLocation[0];
            latitude = resultLocation[1];
            Bitmap src = BitmapFactory.decodeByteArray(content, 0, content.length);
            int srcWidth = src.getWidth();
            if (srcWidth < mapSize) {
              // Example: a 576 px picture with mapSize 720 gives mapScale 1.25.
              mapScale = (float) mapSize / srcWidth;
              mapBitmap = Bitmap.createScaledBitmap(src, mapSize, mapSize, true);
            } else {
              mapScale = 1.0f;
              mapBitmap = src;
            }
            success = true;
          } else {
            mapBitmap = null;
            success = false;
          }
        } else {
          mapBitmap = null;
          success = false;
        }
        moved = false;
        dragDeltaX = 0;
        dragDeltaY = 0;
        // When the pin kept an offset, resultLocation moves from the map center to the pin
        // position.
        if (offsetX != 0 || offsetY != 0) shiftLocation(offsetX, 0 - offsetY);
        if (!success) {
          if (AppState.otherRecordLog != null) {
            AppState.otherRecordLog.append(2);
          }
          showMessage((byte) 27);
        } else {
          postInvalidate();
        }
        showProgress(false);
        break;
      // Stores the decoded label and the map URL (url plus paras); after a tap-only move just the
      // label is redrawn, any other lookup downloads a new picture.
      case 20:
        success = false;
        if (results != null && results[0].equals("true")) {
          try {
            JSONObject resultJson = new JSONObject(results[1]);
            String url = resultJson.getString("url");
            String paras = resultJson.getString("paras");
            resultLocation[2] = resultJson.getString("label");
            resultLocation[2] = URLDecoder.decode(resultLocation[2]);
            requestUrl = url + paras;
            if (moved) { // 手动移动坐标，只刷新标签
              moved = false;
              showProgress(false);
              postInvalidate();
            } else {
              requestMapImage(false);
            }
            success = true;
          } catch (Exception e) {
          }
        }
        if (!success) {
          if (AppState.otherRecordLog != null) {
            AppState.otherRecordLog.append(2);
          }
          // On failure drag and pin offsets are dropped so the last drawn map shows centered
          // again.
          dragDeltaX = 0;
          dragDeltaY = 0;
          offsetX = 0;
          offsetY = 0;
          showProgress(false);
          showMessage((byte) 27);
        }
        break;
    }
  }

  /**
   * 按钮，目标区域击中判断
   */

  private final void hitTestButton(int x, int y) {
    selectedButton = -1; // 先清除选中按钮
    for (byte i = 0; i < 5; i++) {
      // Rects with zero width are skipped; the first containing rect wins, and zoom buttons at
      // their limit stay unselectable.
      if (buttonRects[i].width() > 0 && buttonRects[i].contains(x, y)) {
        if (i == 3 && zoomLevel <= 12) { // 地图已缩到最小
          selectedButton = -1;
        } else if (i == 4 && zoomLevel >= 18) { // 地图已放到最大
          selectedButton = -1;
        } else {
          selectedButton = i;
        }
        break;
      }
    }
  }

  /**
   * 在一行内绘制文字，过长时截断并加省略号
   */
  private void drawFittedText(Canvas canvas, String text, int baseline) {
    // Text wider than the screen minus padding on both sides is left-aligned and cut; shorter text
    // is centered.
    int limit = AppState.minWidth - (padding << 1);
    int start;
    if (paint.measureText(text) > limit) {
      start = padding;
      paint.setTextAlign(Paint.Align.LEFT);
      int length = text.length();
      for (int i = 1; i < length; i++) { // 截断文字
        if (paint.measureText(text, 0, i) > limit) {
          // Keeps one character fewer than the first prefix that exceeds the limit, then appends
          // the ellipsis.
          text = text.substring(0, i - 1) + "...";
          break;
        }
      }
    } else {
      start = AppState.minWidth >> 1;
      paint.setTextAlign(Paint.Align.CENTER);
    }
    canvas.drawText(text, start, baseline, paint);
  }

  /**
   * 地图显示的提示信息，内容由定位和查询都构成
   */

  private final void drawLabel(Canvas canvas) {
    if (resultLocation == null || resultLocation[2] == null) return;
    // A line break splits the label into title and detail lines; only an index above 0 counts, so
    // a leading break is drawn as one line.
    int separatorIndex = resultLocation[2].indexOf("\n");
    Rect bound = new Rect();
    bound.left = 0;
    bound.right = AppState.minWidth;
    bound.top = 0;
    bound.bottom = bound.top + barHeight;
    int baseline;
    // The bar grows by one text height to fit the second line.
    if (separatorIndex > 0) bound.bottom += padding;
    barPatch.draw(canvas, bound);
    paint.setAntiAlias(true);
    paint.setColor(-1); // 顶部文字白色
    paint.setTextSize(padding);
    if (separatorIndex > 0) { // 如果存在换行分隔两行字符
      baseline = bound.centerY() - AppState.spacing;
      drawFittedText(canvas, resultLocation[2].substring(0, separatorIndex), baseline);
      // label keeps the part under the title, or the whole text, for the share chooser in toUI.
      label = resultLocation[2].substring(separatorIndex + "\n".length());
      baseline += padding;
      drawFittedText(canvas, label, baseline);
    } else {
      baseline = ((barHeight + padding) >> 1) - AppState.spacing;
      label = resultLocation[2];
      drawFittedText(canvas, label, baseline);
    }
  }

  /**
   * 按钮，目标区域绘画
   */
  private void drawButtons(Canvas canvas) {
    // Three buttons sit side by side from the left margin and the two zoom buttons are
    // right-aligned; rects are recomputed every draw for hitTestButton.
    int left = marginLeft;
    int right = left + buttonWidth;
    // Example at pixelScale 1.5: buttonWidth 97 and marginLeft 12 give left rects 12-109, 109-206
    // and 206-303, with the bottom 30 px above the view bottom.
    int bottom = (int) (viewHeight - 20 * AppState.pixelScale);
    int top = bottom - barHeight;
    if (buttonRects[0] == null) {
      buttonRects[0] = new Rect();
    }
    buttonRects[0].left = left;
    buttonRects[0].right = right;
    buttonRects[0].bottom = bottom;
    buttonRects[0].top = top;
    left = right;
    right += buttonWidth;
    if (buttonRects[1] == null) {
      buttonRects[1] = new Rect();
    }
    buttonRects[1].left = left;
    buttonRects[1].right = right;
    buttonRects[1].bottom = bottom;
    buttonRects[1].top = top;
    left = right;
    right += buttonWidth;
    if (buttonRects[2] == null) {
      buttonRects[2] = new Rect();
    }
    buttonRects[2].left = left;
    buttonRects[2].right = right;
    buttonRects[2].bottom = bottom;
    buttonRects[2].top = top;
    Rect buttonRect = new Rect();
    buttonRect.left = buttonRects[0].left;
    buttonRect.right = buttonRects[2].right;
    buttonRect.top = buttonRects[2].top;
    buttonRect.bottom = buttonRects[2].bottom;
    // One bar background spans each button group.
    barPatch.draw(canvas, buttonRect);
    right = AppState.minWidth - marginLeft;
    if (buttonRects[4] == null) {
      buttonRects[4] = new Rect();
    }
    buttonRects[4].right = right;
    buttonRects[4].left = right - buttonWidth;
    buttonRects[4].bottom = bottom;
    buttonRects[4].top = top;
    right -= buttonWidth;
    if (buttonRects[3] == null) {
      buttonRects[3] = new Rect();
    }
    buttonRects[3].right = right;
    buttonRects[3].left = right - buttonWidth;
    buttonRects[3].bottom = bottom;
    buttonRects[3].top = top;
    buttonRect.left = buttonRects[3].left;
    buttonRect.right = buttonRects[4].right;
    barPatch.draw(canvas, buttonRect);
    if (iconBitmaps != null) {
      for (byte i = 0; i < 5; i++) {
        if (buttonRects[i].width() > 0) {
          // The highlight is twice the icon size wide and one icon size tall, centered 3 px above
          // the button center like the icon.
          buttonRect.left = buttonRects[i].centerX() - iconSize;
          buttonRect.right = buttonRect.left + (iconSize << 1);
          int bitmapY = buttonRects[i].centerY() - 3;
          buttonRect.top = bitmapY - (iconSize >> 1);
          buttonRect.bottom = buttonRect.top + iconSize;
          if (i == selectedButton) selectedPatch.draw(canvas, buttonRect);
          if (iconBitmaps[i] != null) { // 绘制图标
            // Zoom icons at their limit are drawn at reduced alpha, matching the checks in
            // hitTestButton.
            if (i == 3 && zoomLevel <= 12) { // 地图已缩到最小，不能缩小
              paint.setAlpha(0x99);
            } else if (i == 4 && zoomLevel >= 18) { // 地图已放到最大，不能放大
              paint.setAlpha(0x99);
            } else {
              paint.setAlpha(255);
            }
            canvas.drawBitmap(iconBitmaps[i], buttonRects[i].centerX() - (iconBitmaps[i].getWidth() >> 1), bitmapY
                - (iconBitmaps[i].getHeight() >> 1), paint);
          }
          // Two-tone separators go right of buttons 0, 1 and 3, that is between buttons inside
          // each group.
          if (i == 0 || i == 1 || i == 3) { // 绘画按钮分割线
            paint.setColor(0x66434343);
            canvas.drawLine(buttonRects[i].right, buttonRect.top, buttonRects[i].right, buttonRect.bottom, paint);
            paint.setColor(0x66111111);
            canvas.drawLine(buttonRects[i].right + 1, buttonRect.top, buttonRects[i].right + 1, buttonRect.bottom,
                paint);
          }
        }
      }
    }
  }

  /**
   * 根据地图上的像素偏移换算新的经纬度
   */
  private void shiftLocation(int deltaX, int deltaY) {
    // Offsets on the upscaled picture are converted back to picture pixels first.
    if (mapScale != 1.0f) {
      deltaX = (int) (deltaX / mapScale);
      deltaY = (int) (deltaY / mapScale);
    }
    double longitude = Double.parseDouble(this.longitude);
    double latitude = Double.parseDouble(this.latitude);
    // Each pixel spans 2^(18 - zoom) units scaled by cos(latitude); dividing by 6371004 and
    // multiplying by 180/pi gives degrees, the cosine cancelling for longitude and staying for
    // latitude.
    double factor = Math.cos(Math.PI * latitude / 180.0d);
    double scale = Math.pow(2, 18 - zoomLevel);
    double xLength = deltaX * factor * scale;
    double yLength = deltaY * factor * scale;
    // Example: zoom 15 and deltaX 10 give 80 * 180 / (6371004 * pi), about 0.00072 degrees of
    // longitude.
    longitude += xLength * 180.0d / 6371004.0d / Math.PI / factor;
    latitude += 180.0d * yLength / 6371004.0d / Math.PI;
    // The new point is written back as strings, which later queries read.
    resultLocation[0] = String.valueOf(longitude);
    resultLocation[1] = String.valueOf(latitude);
  }

  /**
   * 下载地图图片，需要时按当前缩放级别更新url
   * @param hasQuery 是否更新url中的zoom参数
   */
  private boolean requestMapImage(boolean hasQuery) {
    if (resultLocation == null) return false;
    if (hasQuery) {
      // Rewrites only the value after "&zoom=": "...&zoom=15&w=1" becomes "...&zoom=14&w=1" at
      // level 14; without that parameter false is returned and callers skip the progress dialog.
      int indexStart = requestUrl.indexOf("&zoom=");
      if (indexStart < 0) return false;
      indexStart += 6;
      StringBuilder newUrlBuilder = new StringBuilder();
      newUrlBuilder.append(requestUrl.substring(0, indexStart)).append(zoomLevel);
      if (indexStart > 0) {
        int indexEnd = requestUrl.indexOf('&', indexStart);
        // With no later '&', everything after the old zoom value is dropped.
        if (indexEnd > 0) newUrlBuilder.append(requestUrl.substring(indexEnd));
      }
      requestUrl = newUrlBuilder.toString();
    }
    needsReload = false;
    // Downloads requestUrl into mapFilePath; the answer returns through toUI.
    new FileWriteTask(this, requestUrl, mapFilePath, (byte) 35, null).start2();
    return true;
  }

  /**
   * 显示提示消息框
   */
  private void showErrorMessage() {
    if (ResourceStrings.extraLabels != null) {
      AlertDialog.Builder db = new AlertDialog.Builder(getContext());
      db.setTitle(AppState.channel);
      db.setMessage(ResourceStrings.extraLabels[messageIndex]);
      db.setNeutralButton(2131165195, null);
      db.show();
    }
  }

  /**
   * 显示或关闭进度框
   * @param show
   */
  private void showProgress(boolean show) {
    if (show) {
      // Only one progress dialog is kept; a request while one shows is ignored, and cancelling it
      // calls onCancel, which stops locating.
      if (progressDialog != null && progressDialog.isShowing()) return;
      progressDialog = new ProgressDialog(getContext());
      progressDialog.setTitle(AppState.channel);
      progressDialog.setMessage(ResourceStrings.extraLabels[5]);
      progressDialog.setCancelable(true);
      progressDialog.setOnCancelListener(this);
      progressDialog.show();
    } else if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  /**
   * 发起分享到服务器
   */

  private void sendShare() {
    StringBuilder para = new StringBuilder();
    // Parameters are the encoded label, the POI uid and the part of the map URL after '?'.
    para.append("micimetitle=").append(resultLocation[2] == null ? "" : URLEncoder.encode(resultLocation[2])).append(
        '&');
    para.append("poiuid=").append(resultLocation[3] == null ? "" : resultLocation[3]);
    if (requestUrl != null) {
      para.append('&');
      para.append(requestUrl.substring(requestUrl.indexOf('?') + 1));
    }
    // The encoded bytes are passed on without their last byte.
    byte[] paraByte = AppState.engine.PlMartine(new String[] {para.toString()});
    byte[] paraByte2 = new byte[paraByte.length - 1];
    System.arraycopy(paraByte, 0, paraByte2, 0, paraByte2.length);
    new MultiMediaUploadTask(this, (MultiMediaActivity) getContext(), (byte) 15, paraByte2).start2();
  }

  /**
   * 搜索多个下的选择窗口
   */

  private final void showResultList() {
    int resultCount = results.length / 6;
    // A single result is taken directly without a dialog.
    if (resultCount > 1) {
      AlertDialog.Builder db = new AlertDialog.Builder(getContext());
      String[] item;
      List<String[]> items = new ArrayList<String[]>();
      int preIndex = 0;
      for (int i = 0; i < resultCount; i++) {
        // Each row holds name, address (empty string when missing) and distance.
        item = new String[3];
        item[0] = results[preIndex + 0];
        if (results[preIndex + 4] != null) item[2] = results[preIndex + 4];
        if (results[preIndex + 3] != null) {
          item[1] = results[preIndex + 3];
        } else {
          item[1] = "";
        }
        items.add(item);
        preIndex += 6;
      }
      db.setTitle(ResourceStrings.extraLabels[6]);
      db.setAdapter(new SoundListAdapter(getContext(), items), this);
      db.setNeutralButton(2131165196, this);
      db.setOnCancelListener(this);
      db.create().show();
    } else {
      selectResult(0);
    }
  }

  /**
   * 设置绘画时提示消息
   * @param messageIndex 提示消息资源编号
   */
  private void showMessage(byte messageIndex) {
    // The dialog itself opens in onDraw.
    pendingMessage = true;
    this.messageIndex = messageIndex;
    this.postInvalidate();
  }

  /**
   * 在选择结果中设置选中poi 的查询url
   * @param index 选中poi索引
   */

  private final void selectResult(int index) {
    // With an index, the chosen POI's coordinates, name plus address, and uid become the current
    // point; with -1 the point is kept and only the uid dropped.
    if (index >= 0) {
      index *= 6;
      resultLocation[0] = results[index + 1];
      resultLocation[1] = results[index + 2];
      resultLocation[2] = results[index + 3] == null ? results[index + 0] : results[index + 0] + "\n" + results[index + 3];
      resultLocation[3] = results[index + 5];
      showProgress(true);
    } else {
      resultLocation[3] = null; // 清除POI的ID信息
    }
    // A pending query makes this a search (type 14); without one it is a reverse lookup (type 20).
    boolean isSearch = query != null;
    StringBuilder locationQuery = new StringBuilder();
    if (isSearch) locationQuery.append("query=").append(URLEncoder.encode(query)).append('&');
    locationQuery.append("location=");
    if (resultLocation[0] != null && resultLocation[0].length() > 0) {
      locationQuery.append(resultLocation[0]).append(',').append(resultLocation[1]);
    }
    locationQuery.append('&');
    // Division binds before the shift: mapSize 720 gives 720 / 5 = 144, shifted left by 2 to 576,
    // four fifths of mapSize.
    int scaleSize = mapSize / 5 << 2;
    locationQuery.append("width=" + scaleSize + "&height=" + scaleSize + "&zoom=").append(zoomLevel);
    // The current label, if any, is sent as addr.
    if (resultLocation[2] != null) {
      locationQuery.append('&');
      locationQuery.append("addr=").append(URLEncoder.encode(resultLocation[2]));
    }
    searchUrl = locationQuery.toString();
    byte type = (byte) (isSearch ? 14 : 20);
    new SearchTask(this, searchUrl, type).start2();
  }

  /**
   * 启动或停止定位
   */
  private final void setupLocation(boolean start) {
    if (start) {
      // Each start creates a new client, and the view registers itself as its listener and
      // callback.
      locationSession = new LocationClient(getContext());
      locationSession.setProvider(ResourceStrings.extraLabels[13]);
      locationSession.setLocationMode(ResourceStrings.extraLabels[12]);
      if (useCurrentLocation) {
        locationSession.resume();
      } else {
        locationSession.pause();
      }
      locationSession.addListener(this);
      locationSession.addCallback(this);
      locationSession.start();
      // URLs and any pending message are cleared so the new request starts from scratch.
      searchUrl = null;
      requestUrl = null;
      pendingMessage = false;
    } else {
      if (locationSession != null) {
        // Stopping unregisters the view and drops the client, so later onLocationChanged calls do
        // nothing.
        locationSession.stop(); // 结束定位
        locationSession.removeListener();
        locationSession.removeCallbacks();
        locationSession = null;
      }
    }
  }

}
