package cool.pang.running_router.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.l;
import com.github.mikephil.charting.data.m;
import com.github.mikephil.charting.data.n;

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
     * all others use commonTextSize, unless T is set.
     */
    @Override
    protected void e() {

        int color = M.getColor();

        ArrayList<n> dataSets = ((m) D).l();

        for (int i = 0; i < D.e(); i++) {

            n dataSet = dataSets.get(i);

            // The label sits 1.75 times d() above the point, or half that when h() is false, plus
            // a further 20 px.
            int valOffset = (int) (dataSet.d() * 1.75f);

            if (!dataSet.h())
                valOffset = valOffset / 2;

            ArrayList entries = dataSet.l();

            float[] positions = af.a(entries, am);

            // positions holds x,y pairs, so the entry for index j is j/2. The loop steps by 4, so
            // only every other entry gets a label.
            for (int j = 0; j < positions.length * an; j += 4) {

                if (b(positions[j]))
                    break;

                if (c(positions[j]) || d(positions[j + 1]) || e(positions[j + 1]))
                    continue;

                M.setColor(dataSet.s());

                if (T) {

                    E.drawText((String) ((l) entries.get(j / 2)).k(), positions[j],
                            positions[j + 1] - valOffset - 20f, M);
                } else {

                    if(((String) ((l) entries.get(j / 2)).k()).equals(ssid)){
                        M.setTextSize(specialTextSize);
                    } else {
                        M.setTextSize(commonTextSize);
                    }

                    E.drawText((String) ((l) entries.get(j / 2)).k(),
                            positions[j], positions[j + 1] - valOffset - 20f,
                            M);
                }

            }
        }

        // Restores the paint colour shared with other drawing code.
        M.setColor(color);
    }

    @Override
    protected void d() {

        if (!l || D == null)
            return;

        if (0 >= D.m())
            return;

        float[] pts = new float[]{
                0, 0
        };

        pts[0] = 0;

        // Maps x=0 into screen pixels; the line is drawn only if it lands inside the content area.
        af.a(pts);

        if (pts[0] >= z && pts[0] <= getWidth())
            E.drawLine(pts[0], A, pts[0], getHeight() - C, h);
    }

    protected void a(float xPos, float[] positions, float offset) {

        for (int i = 0; i < s.b; i++) {

            // Axis labels are shown in dBm: the curves are drawn at dBm + 100, so a value of 55
            // reads as -45. Each label must parse as an integer.
            String label = (Integer.parseInt(s.c(i)) - 100) + "";

            if (!s.f() && i >= s.b - 1)
                break;

            if (s.e())
                E.drawText(label + x, xPos,
                        (positions[i * 2 + 1] + offset), I);
            else {
                E.drawText(label, xPos, (positions[i * 2 + 1] + offset), I);
            }
        }
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setSpecialSize(int size) {
        specialTextSize = size;
    }

    public void setCommanSize(int commansize) {
        commonTextSize = commansize;
    }
}
