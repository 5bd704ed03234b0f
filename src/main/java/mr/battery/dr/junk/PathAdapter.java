/*
 * Shows a list of path strings in a RecyclerView, one row per string, built from the item_path
 * layout and set in Roboto Regular loaded from the app's assets. onCreateViewHolder and
 * onBindViewHolder only delegate to createPathHolder and bindPath. Every row uses one view type,
 * so the viewType argument is ignored.
 */
package mr.battery.dr.junk;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import mr.battery.dr.R;

public class PathAdapter extends RecyclerView.Adapter{
    private Context context;
    private Typeface typeface;
    private ArrayList<String> paths;

    public PathAdapter(Context context, ArrayList<String> paths){
        this.context = context;

        // Loaded once here and shared by every row, so binding a row never reads the asset again.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        this.paths = paths;
    }

    @Override
    public int getItemCount() {
        // The caller's list is stored by reference, so its size at each call decides the row
        // count.
        return paths.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createPathHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder builds every holder through createPathHolder.
        bindPath((PathHolder)viewHolder, i);
    }

    public void bindPath(PathHolder pathView, final int position) {
        pathView.pathText.setText(paths.get(position));
        pathView.pathText.setTypeface(typeface);
    }

    public class PathHolder extends RecyclerView.ViewHolder{
        View itemView;
        TextView pathText;

        public PathHolder(View view){
            super(view);
            this.itemView = view;
            pathText = (TextView) itemView.findViewById(R.id.tv_path);
        }
    }

    public PathHolder createPathHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, the parent supplies layout params while RecyclerView attaches
        // the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_path, parent, false);
        return new PathHolder(view);
    }
}
