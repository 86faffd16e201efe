/*
 * Records the actions taken on a drawing canvas and exports them as a JSON track for replay. Each
 * call to draw, erase, undo, redo or clear appends one History entry, and the recorder can be
 * written to and read from a Parcel. saveTrack writes the whole history to a file.
 * getCompactTrackData keeps only what follows the last Clear, thins long point lists and returns
 * the JSON as UTF-8 bytes. Both exports measure every pts from a start moment and can drop the
 * idle time between actions.
 */
package com.rentevio.drawing;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonWriter;

import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.model.DrawingData;
import com.rentevio.drawing.model.DrawingPoint;
import com.rentevio.drawing.model.DrawingStep;
import com.rentevio.drawing.util.Helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

class DrawingRecorder implements Parcelable {
    /**
     * Baseline for every exported timestamp, taken from the drawing data's creation moment; the
     * differences only make sense if that moment comes from the same clock as History and point
     * moments.
     */
    private final long startMoment;
    /**
     * Log of actions in call order; entries are never removed, so undo and redo appear as their
     * own entries rather than being applied here.
     */
    private final List<History> histories;

    DrawingRecorder(DrawingData data) {
        startMoment = data.getCreateMoment();
        histories = new ArrayList<>();
    }

    /**
     * Reads in exactly the order writeToParcel writes: the start moment, the entry count, then
     * that many History parcelables.
     */
    private DrawingRecorder(Parcel in) {
        startMoment = in.readLong();
        histories = new ArrayList<>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            History history = in.readParcelable(History.class.getClassLoader());
            histories.add(history);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startMoment);
        dest.writeInt(histories.size());
        for (History history : histories) {
            dest.writeParcelable(history, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Parcel.readParcelable to rebuild a recorder, for example inside DrawingSavedState.
     */
    public static final Creator<DrawingRecorder> CREATOR = new Creator<DrawingRecorder>() {
        @Override
        public DrawingRecorder createFromParcel(Parcel in) {
            return new DrawingRecorder(in);
        }

        @Override
        public DrawingRecorder[] newArray(int size) {
            return new DrawingRecorder[size];
        }
    };

    //绘制步骤
    void draw(DrawingStep step) {
        // The History keeps a reference to the step, so points added to its path later still show
        // up in exports.
        histories.add(new History(History.Action.Draw, step));
    }

    //擦除步骤
    void erase(DrawingStep step) {
        histories.add(new History(History.Action.Erase, step));
    }

    //回退一步
    void undo() {
        // Undo, redo and clear carry no step, so their time is when the entry was created.
        histories.add(new History(History.Action.Undo, null));
    }

    //前进一步
    void redo() {
        histories.add(new History(History.Action.Redo, null));
    }

    //清除所有
    void clear() {
        histories.add(new History(History.Action.Clear, null));
    }


    /**
     * 保存为轨迹数据文件
     *
     * @param saveFile      保存的文件
     * @param width         原始宽度，用于计算坐标点占屏幕宽百分比，0-1之间
     * @param height        原始高度，用于计算坐标点占屏幕高百分比，0-1之间
     * @param background    屏幕背景颜色
     * @param contentImage  原始内容背景
     * @param relativeTime  使用基于开始画板时间的相对时间戳
     * @return 是否保存成功
     */
    boolean saveTrack(File saveFile, int width, int height, int background, String contentImage, boolean relativeTime) {
        //确保保存的文件目录存在
        File parentFile = saveFile.getParentFile();
        // A missing parent directory is created first; if that fails, nothing is written and false
        // is returned.
        if (!parentFile.exists()) {
            if (!parentFile.mkdirs()) {
                return false;
            }
        }

        JsonWriter jsonWriter = null;
        OutputStreamWriter writer = null;
        try {
            // JSON is streamed as UTF-8 straight into the file, so an IOException partway through
            // leaves a partial file and the method returns false.
            writer = new OutputStreamWriter(new FileOutputStream(saveFile), "UTF-8");
            jsonWriter = new JsonWriter(writer);
            jsonWriter.beginObject();
            jsonWriter.name("width").value(width);
            jsonWriter.name("height").value(height);
            jsonWriter.name("background").value(Helper.colorString(background));
            jsonWriter.name("contentImage").value(contentImage);

            // t is where the previous action ended (its last point, or its own moment) and d is
            // the total pause so far; both start from the recorder's start, so the wait before the
            // first action also counts as a pause.
            long t = startMoment;
            long d = 0;
            jsonWriter.name("steps");
            jsonWriter.beginArray();
            for (History history : histories) {
                d += history.getMoment() - t;//计算每个动作之间的暂停时长

                jsonWriter.beginObject();
                jsonWriter.name("action").value(history.action.name());
                // Example with startMoment 1000, a stroke with points at 1500 and 1600, then an
                // undo at 2100: d becomes 500 and then 1000, so relative pts are 0 for the stroke,
                // 0 and 100 for its points and 100 for the undo; absolute pts are 500, 500, 600
                // and 1100.
                jsonWriter.name("pts").value(history.getMoment() - startMoment - (relativeTime ? d : 0));
                t = history.getMoment();
                if (history.step != null) {
                    Brush brush = history.step.getBrush();
                    // Brush size and point coordinates are divided by the given height and width
                    // so they are stored relative to the canvas; size scales by height only.
                    jsonWriter.name("size").value(brush.getSize() / height);
                    jsonWriter.name("color").value(Helper.colorString(brush.getColor()));
                    List<DrawingPoint> points = history.step.getDrawingPath().getPoints();

                    jsonWriter.name("points");
                    jsonWriter.beginArray();
                    for (DrawingPoint pt : points) {
                        jsonWriter.beginObject();
                        jsonWriter.name("x").value(pt.x / width);
                        jsonWriter.name("y").value(pt.y / height);
                        jsonWriter.name("pts").value(pt.moment - startMoment - (relativeTime ? d : 0));
                        jsonWriter.endObject();
                        // t follows the last point, so the next gap is measured from the end of
                        // the stroke, not from its start.
                        t = pt.moment;
                    }
                    jsonWriter.endArray();
                }
                jsonWriter.endObject();
            }
            jsonWriter.endArray();
            // Without relative time, startPTS is the offset of the first entry from the start;
            // with relative time that wait is already in d, so 0 is written. An empty history also
            // gives 0.
            long startPTS = 0;
            if(histories.size() > 0) {
                startPTS = histories.get(0).getMoment() - startMoment;
            }
            jsonWriter.name("startPTS").value(relativeTime ? 0 : startPTS);
            // Duration ends at the last moment seen, which is either the last point of the final
            // stroke or the moment of a final entry with no step.
            jsonWriter.name("duration").value(t - startMoment - (relativeTime ? d : 0));
            jsonWriter.endObject();

            jsonWriter.flush();
            // The finally block still runs and closes the writers before true reaches the caller.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (jsonWriter != null) {
                try {
                    // Closing the JsonWriter also closes the OutputStreamWriter beneath it; the
                    // separate close below matters when the JsonWriter was never created.
                    jsonWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an IOException.
        return false;
    }

    /**
     * Builds the same JSON layout as saveTrack in memory, always with relative times and a
     * startPTS of 0. Returns the UTF-8 bytes, or null on an IOException.
     */
    byte[] getCompactTrackData(int width, int height, int background, String contentImage) {
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        OutputStreamWriter writer = null;
        JsonWriter jsonWriter = null;
        try {
            writer = new OutputStreamWriter(baos, "UTF-8");
            jsonWriter = new JsonWriter(writer);
            jsonWriter.beginObject();
            jsonWriter.name("width").value(width);
            jsonWriter.name("height").value(height);
            jsonWriter.name("background").value(Helper.colorString(background));
            jsonWriter.name("contentImage").value(contentImage);

            // Works on a copy of the list; the local name hides the field.
            List<History> histories = new ArrayList<>(this.histories);
            //只保留最后一次清除之后的步骤
            int i;
            // Scans backwards for the last Clear and leaves i at the entry after it, so the Clear
            // and everything before it are dropped. For [Draw, Clear, Draw], i ends at 2 and only
            // the last Draw is exported.
            for (i = histories.size() - 1; i >= 0; i--) {
                if(histories.get(i).action == History.Action.Clear) {
                    i += 1;
                    break;
                }
            }
            // With no Clear the scan runs down to -1, which here means keep every entry.
            if (i == -1) {
                i = 0;
            }
            // Time zero moves to the first kept entry. When a Clear is the last entry, i equals
            // the size, no steps are written, and the field's start moment gives a duration of 0.
            long startMoment = i < histories.size() ? histories.get(i).getMoment() : this.startMoment;
            long t = startMoment;
            long d = 0;
            jsonWriter.name("steps");
            jsonWriter.beginArray();
            for (; i < histories.size(); i++) {
                History history = histories.get(i);
                // Because t starts at the first kept entry's moment, that entry's gap is 0 and its
                // pts is 0.
                d += history.getMoment() - t;

                jsonWriter.beginObject();
                jsonWriter.name("action").value(history.action.name());
                jsonWriter.name("pts").value(history.getMoment() - startMoment - d);
                t = history.getMoment();
                if (history.step != null) {
                    Brush brush = history.step.getBrush();
                    jsonWriter.name("size").value(brush.getSize() / height);
                    jsonWriter.name("color").value(Helper.colorString(brush.getColor()));
                    List<DrawingPoint> points = history.step.getDrawingPath().getPoints();

                    jsonWriter.name("points");
                    jsonWriter.beginArray();
                    // Strokes of up to five points are written in full; longer ones are thinned.
                    if (points.size() > 5) {
                        //点数较多时隔点取样，并保留最后一个点
                        int j = 0, s = points.size();
                        // j advances by two on each pass (the loop's j++ plus the j += 1 in the
                        // body), so indices 0, 2, 4 and so on are written.
                        for (; j < s; j++) {
                            DrawingPoint pt = points.get(j);
                            jsonWriter.beginObject();
                            jsonWriter.name("x").value(pt.x / width);
                            jsonWriter.name("y").value(pt.y / height);
                            jsonWriter.name("pts").value(pt.moment - startMoment - d);
                            jsonWriter.endObject();
                            t = pt.moment;
                            j += 1;
                        }
                        // After the loop j is s or s + 1, and stepping back one shows whether the
                        // last index was skipped. With 6 points, indices 0, 2 and 4 are written, j
                        // ends at 6, --j gives 5 < 6, and point 5 is added. With 7 points, index 6
                        // was already written, j ends at 8, --j gives 7, and nothing is added.
                        if (--j < s) {
                            DrawingPoint pt = points.get(s - 1);
                            jsonWriter.beginObject();
                            jsonWriter.name("x").value(pt.x / width);
                            jsonWriter.name("y").value(pt.y / height);
                            jsonWriter.name("pts").value(pt.moment - startMoment - d);
                            jsonWriter.endObject();
                            t = pt.moment;
                        }
                    } else {
                        for (DrawingPoint pt : points) {
                            jsonWriter.beginObject();
                            jsonWriter.name("x").value(pt.x / width);
                            jsonWriter.name("y").value(pt.y / height);
                            jsonWriter.name("pts").value(pt.moment - startMoment - d);
                            jsonWriter.endObject();
                            t = pt.moment;
                        }
                    }
                    jsonWriter.endArray();
                }
                jsonWriter.endObject();
            }
            jsonWriter.endArray();
            long startPTS = 0;
            // The compact form always starts at 0 because the first kept entry defines time zero.
            jsonWriter.name("startPTS").value(startPTS);
            jsonWriter.name("duration").value(t - startMoment - d);
            jsonWriter.endObject();

            jsonWriter.flush();
            // Reached only after flush, so the bytes hold the complete JSON object.
            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (jsonWriter != null) {
                try {
                    jsonWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an IOException.
        return null;
    }
}
