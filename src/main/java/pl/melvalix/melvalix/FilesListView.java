package pl.melvalix.melvalix;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that always takes the full height of its rows.
 */
public class FilesListView extends ListView
{

    public FilesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public FilesListView(Context context) {
        super(context);
    }
    public FilesListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Measure with an unbounded height so every row is laid out (list sized to its content).
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting right by 2 keeps the size out of the two high bits MeasureSpec uses for the
        // mode. AT_MOST then lets the rows decide the height.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
