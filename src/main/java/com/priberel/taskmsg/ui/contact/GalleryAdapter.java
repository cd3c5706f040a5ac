/*
 * Backs a horizontal RecyclerView strip of selected contacts, showing each one's round avatar and
 * label. processElement keeps the shared list in step with checkbox changes: a newly checked user
 * is appended once and the owning selection screen scrolls to it, and an unchecked user is
 * removed. Row taps are passed to an optional listener with the bound position.
 */
package com.priberel.taskmsg.ui.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.mail.SelectMailContactsActivity;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder>
{

	private LayoutInflater mInflater;
    /**
     * This is the caller's list; processElement changes it in place and then notifies the adapter.
     */
    private ArrayList<Element> elements;
    private Context context;
    private DisplayImageOptions defaultDisplayImageOptions;
	private ImageLoader imageLoader;
	
    /**
     * Callback for a tap on a selected item; set it before rows are bound, because binding only
     * attaches it when one is present.
     */
    public static interface OnItemClickLitener
    {
        void onItemClick(View view, int position);
    }

    private OnItemClickLitener mOnItemClickLitener;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener)
    {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    
    public GalleryAdapter(Context context, ArrayList<Element> elements)
	{
		mInflater = LayoutInflater.from(context);
        this.elements = elements;
        this.context = context;

        // Same avatar options as the friend-request list, except that the circle displayer gets
        // true.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
	}

	@Override
	public int getItemCount()
	{
		return elements.size();
	}

    
    @Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		View view = mInflater.inflate(
				R.layout.horizontallistview_selecteduser, viewGroup, false);
		ViewHolder viewHolder = new ViewHolder(view);
		viewHolder.mImg = (ImageView) view
				.findViewById(R.id.id_index_gallery_item_image);
		viewHolder.mTxt = (TextView) view
				.findViewById(R.id.id_index_gallery_item_text);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int position)
	{
        Element el = elements.get(position);
		viewHolder.mTxt.setText(el.getContentText());
		// The head id and sex are passed as strings along with the user id to build the avatar
		// path.
		String head_path = UserHelper.getUserHeadPath(el.getId(), Utility.GetApplication(context), el.getHeadId() + "", el.getSex() + "");
		imageLoader.displayImage(head_path,
				viewHolder.mImg, defaultDisplayImageOptions);
        // The listener captures the position given at bind time, so it reports the slot this row
        // held when it was last bound.
        if(mOnItemClickLitener != null)
        {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mOnItemClickLitener.onItemClick(viewHolder.itemView, position);
                }
            });

        }
	}

    /**
     * Only "user" elements are handled, and the list never holds the same user id twice: a checked
     * user is added only if absent, an unchecked one removed only if present, and any other
     * combination leaves the list unchanged.
     */
    public void processElement(Element el){
        try {
            if(el.getType().equals("user"))
            {
                boolean has = false;
                int index = -1;
                for(int i = 0; i < elements.size(); i ++)
                {
                    Element element = elements.get(i);
                    // The linear search stops at the first matching id, and index stays -1 when
                    // there is no match; it is used only when has is true.
                    if(element.getId() == el.getId())
                    {
                        has = true;
                        index = i;
                        break;
                    }
                }
                if(el.isChecked() && !has)
                {
                    elements.add(el);
                    this.notifyDataSetChanged();
                    // The context is expected to be one of the two selection screens; anything
                    // other than SelectUserActivity is cast to SelectMailContactsActivity.
                    if(context instanceof SelectUserActivity)
                    {
                        ((SelectUserActivity)context).scrollSelected();
                    }
                    else {
                        ((SelectMailContactsActivity)context).scrollSelected();
                    }
                }
                else if(!el.isChecked() && has)
                {
                    elements.remove(index);
                    this.notifyDataSetChanged();
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		public ViewHolder(View arg0)
		{
			super(arg0);
		}

		ImageView mImg;
		TextView mTxt;

	}
}
