package com.ralvaza.kamapp.gallery.models;

import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A Path that records its moveTo and quadTo calls, so a drawn stroke can be written to a Parcel
 * and rebuilt on the other side. Each operation is stored as {type, x1, y1[, x2, y2]}.
 */
public class SerializablePath implements Parcelable {

    private static final float MOVE_TO = 0f;
    private static final float QUAD_TO = 1f;

    private final List<float[]> operations = new ArrayList<>();
    private final Path path = new Path();

    public SerializablePath() {
    }

    /**
     * Copy of source with every point shifted by (dx, dy). The copy keeps its own operation list,
     * so resetting the source afterwards leaves it intact.
     */
    public SerializablePath(SerializablePath source, float dx, float dy) {
        for (float[] op : source.operations) {
            float[] shifted = op.clone();
            for (int i = 1; i < shifted.length; i += 2) {
                shifted[i] += dx;
                shifted[i + 1] += dy;
            }
            addOperation(shifted);
        }
    }

    public void moveTo(float x, float y) {
        addOperation(new float[]{MOVE_TO, x, y});
    }

    public void quadTo(float x1, float y1, float x2, float y2) {
        addOperation(new float[]{QUAD_TO, x1, y1, x2, y2});
    }

    public void reset() {
        operations.clear();
        path.reset();
    }

    public Path getPath() {
        return path;
    }

    private void addOperation(float[] op) {
        operations.add(op);
        if (op[0] == MOVE_TO) {
            path.moveTo(op[1], op[2]);
        } else {
            path.quadTo(op[1], op[2], op[3], op[4]);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(operations.size());
        for (float[] op : operations) {
            dest.writeFloatArray(op);
        }
    }

    protected SerializablePath(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            addOperation(in.createFloatArray());
        }
    }

    public static final Parcelable.Creator<SerializablePath> CREATOR = new Parcelable.Creator<SerializablePath>() {
        @Override
        public SerializablePath createFromParcel(Parcel source) {
            return new SerializablePath(source);
        }

        @Override
        public SerializablePath[] newArray(int size) {
            return new SerializablePath[size];
        }
    };
}
