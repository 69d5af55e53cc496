/*
 * Adapts an MPAndroidChart line chart for channel plots. Each point's label is the String stored
 * as its entry data, drawn above the point, and labels equal to the set ssid are drawn at a
 * separate size. The vertical grid is cut down to one line at x value 0, and y-axis labels are
 * shifted by -100 before they are drawn. The ssid and both text sizes come from the setters, and
 * the sizes stay 0 until they are set.
 */
package cool.pang.running_router.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;

public class ChannelLineChart extends LineChart {

    private String ssid = "";
    private int specialTextSize = 0;
    private int commonTextSize = 0;

    public ChannelLineChart(Context context) {
        super(context);
    }

    public ChannelLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Draws each point's entry label above the point. Labels equal to ssid use specialTextSize and
     * all others use commonTextSize, unless drawUnitInChart is set.
     */
    @Override
    protected void drawValues() {

        // The paint's color is saved here and restored after the loop, because each data set
        // recolors the paint.
        int color = valuePaint.getColor();

        ArrayList<LineDataSet> dataSets = currentData.getDataSets();

        for (int i = 0; i < currentData.getDataSetCount(); i++) {

            LineDataSet dataSet = dataSets.get(i);

            // The label sits 1.75 times the circle size above the point, or half that without circles, plus
            // a further 20 px.
            int valOffset = (int) (dataSet.getCircleSize() * 1.75f);

            if (!dataSet.isDrawCirclesEnabled())
                valOffset = valOffset / 2;

            ArrayList entries = dataSet.getYVals();

            float[] positions = transformer.generateTransformedValues(entries, phaseY);

            // positions holds x,y pairs, so stepping j by 4 labels every second point: j = 0 reads
            // entry 0 and j = 4 reads entry 2. Multiplying by phaseX limits the labels to the part
            // that an x animation has revealed.
            for (int j = 0; j < positions.length * phaseX; j += 4) {

                // Once a point is past the right edge, the rest of this data set is skipped;
                // points off the other edges are skipped one at a time.
                if (isOffContentRight(positions[j]))
                    break;

                if (isOffContentLeft(positions[j]) || isOffContentTop(positions[j + 1]) || isOffContentBottom(positions[j + 1]))
                    continue;

                valuePaint.setColor(dataSet.getColor());

                if (drawUnitInChart) {

                    // Entry data must be a String or this cast fails, and in this branch the text
                    // size is left unchanged.
                    drawCanvas.drawText((String) ((Entry) entries.get(j / 2)).getData(), positions[j],
                            positions[j + 1] - valOffset - 20f, valuePaint);
                } else {

                    if(((String) ((Entry) entries.get(j / 2)).getData()).equals(ssid)){
                        valuePaint.setTextSize(specialTextSize);
                    } else {
                        valuePaint.setTextSize(commonTextSize);
                    }

                    drawCanvas.drawText((String) ((Entry) entries.get(j / 2)).getData(),
                            positions[j], positions[j + 1] - valOffset - 20f,
                            valuePaint);
                }

            }
        }

        valuePaint.setColor(color);
    }

    @Override
    protected void drawVerticalGrid() {

        if (!drawVerticalGrid || currentData == null)
            return;

        if (0 >= currentData.getXValCount())
            return;

        float[] pts = new float[]{
                0, 0
        };

        pts[0] = 0;

        transformer.pointValuesToPixel(pts);

        // The line is drawn only when x value 0 maps to a pixel between the left offset and the
        // view width.
        if (pts[0] >= offsetLeft && pts[0] <= getWidth())
            drawCanvas.drawLine(pts[0], offsetTop, pts[0], getHeight() - offsetBottom, gridPaint);
    }

    @Override
    protected void drawYLabels(float xPos, float[] positions, float offset) {

        for (int i = 0; i < yLabels.entryCount; i++) {

            // Axis labels are shown in dBm: the curves are drawn at dBm + 100, so a value of 55
            // reads as -45. Each label must parse as an integer.
            String label = (Integer.parseInt(yLabels.getFormattedLabel(i)) - 100) + "";

            // With the top entry disabled, the loop stops at the last index, so an entryCount of 6
            // draws labels 0 to 4.
            if (!yLabels.isDrawTopYLabelEntryEnabled() && i >= yLabels.entryCount - 1)
                break;

            if (yLabels.isDrawUnitsInLabelEnabled())
                drawCanvas.drawText(label + unit, xPos,
                        (positions[i * 2 + 1] + offset), yLabelPaint);
            else {
                drawCanvas.drawText(label, xPos, (positions[i * 2 + 1] + offset), yLabelPaint);
            }
        }
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setSpecialSize(int size) {
        specialTextSize = size;
    }

    /**
     * The sizes are in pixels, which is the unit Paint.setTextSize takes.
     */
    public void setCommanSize(int commansize) {
        commonTextSize = commansize;
    }
}
