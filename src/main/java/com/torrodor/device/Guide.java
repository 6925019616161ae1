/*
 * Full-screen portrait guide that pages through three images loaded from assets with a ViewPager.
 * Each page is a PlaceHolderFragment that GuidePagerAdapter builds with a 1-based position, and
 * that position picks the asset file. A skip text is held in a static field so the fragments can
 * reach it. Taps toggle it, and handler runnables show or hide it as pages change. Tapping the
 * skip text either finishes the guide or records the skip and opens Connect. The page transition
 * comes from a list of transformer classes instantiated by index.
 */
package com.torrodor.device;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.PageTransformer;

import com.torrodor.hohemstudiox.R;
import com.torrodor.viewpager.transforms.CubeOutTransformer;
import com.torrodor.viewpager.transforms.DefaultTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Guide extends FragmentActivity implements ActionBar.OnNavigationListener
{
	/**
	 * Indexed by selectedIndex and by the navigation position; index 0 is the transformer used at
	 * start.
	 */
	private static final ArrayList<TransformerEntry> TRANSFORMERS;
    static
    {
        TRANSFORMERS = new ArrayList<TransformerEntry>();
        TRANSFORMERS.add(new TransformerEntry(DefaultTransformer.class));
        TRANSFORMERS.add(new TransformerEntry(CubeOutTransformer.class));
    }

    private ViewPager pager;
    private int selectedIndex;
    
    /**
     * Static so the static fragment class can toggle it; onDestroy clears it only while it still
     * belongs to this activity.
     */
    private static TextView skipText;
    private Handler handler = new Handler();
    /**
     * The handler is created on the activity's thread, so this runnable and the hide runnable run
     * there in posting order.
     */
    private Runnable showSkipRunnable = new Runnable()
    {
	    public void run()
	    {
	    	if(skipText != null)
          		skipText.setVisibility(View.VISIBLE);
	    }
    };
    private Runnable hideSkipRunnable = new Runnable()
    {
	    public void run()
	    {
	    	if(skipText != null)
          		skipText.setVisibility(View.INVISIBLE);
	    }
    };

    public static class PlaceHolderFragment extends Fragment
    {
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
        {
            // The position is 1-based, as set by GuidePagerAdapter.getItem, so the pages load
            // 1.jpg to 3.jpg under APPInfo.
            final int position = getArguments().getInt("EXTRA_POSITION");
            
            final View rootView = inflater.inflate(R.layout.allproj_viewpager_fragment, container, false);
            final ImageView iv = (ImageView)rootView.findViewById(R.id.imageV);
            final AssetManager am = getActivity().getAssets();
            try
            {
            	// When the asset cannot be opened, the stack trace is printed and the page stays
            	// without an image or a tap handler.
            	InputStream is = am.open("APPInfo/" + position + ".jpg");
            	Bitmap bm = BitmapFactory.decodeStream(is);
            	is.close();
            	iv.setImageBitmap(bm);
            	iv.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Same toggle as the top layout click in onCreate, reached through the
						// static skipText field.
						if(skipText.getVisibility() == View.VISIBLE)
							skipText.setVisibility(View.INVISIBLE);
						else
							skipText.setVisibility(View.VISIBLE);
					}
				});
            }
            catch (IOException e)
            {
            	e.printStackTrace();
            }
            return rootView;
        }
    }

    private static final class GuidePagerAdapter extends FragmentStatePagerAdapter
    {
        GuidePagerAdapter(final FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position)
        {
            final Bundle args = new Bundle();
            // Adding one makes page 0 load 1.jpg, matching the asset names.
            args.putInt("EXTRA_POSITION", position + 1);

            final Fragment fragment = new PlaceHolderFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount()
        {
            // Fixed at three pages, matching assets 1 to 3.
            return 3;
        }
    }

    private static final class TransformerEntry
    {
        final Class<? extends PageTransformer> transformerClass;
        final String name;

        TransformerEntry(final Class<? extends PageTransformer> transformerClass)
        {
            this.transformerClass = transformerClass;
            // toString returns this simple class name, for display in a list.
            name = transformerClass.getSimpleName();
        }

        @Override
        public String toString()
        {
            return name;
        }
    }
    
    /**
     * Stores FirstSkip as true in the TorroDor preferences, then starts Connect. REORDER_TO_FRONT
     * brings an existing Connect instance forward instead of stacking a new one, with no
     * transition animation, and the guide finishes.
     */
    static void skipToConnect(Guide g)
	{
		g.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean("FirstSkip", true).apply();
		Intent in = new Intent(g, Connect.class);
		in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		g.startActivity(in);
		g.overridePendingTransition(0, 0);
		g.finish();
	}

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requestWindowFeature must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.allproj_viewpager);
        
        LinearLayout topLinLay = (LinearLayout)findViewById(R.id.topLinLay);
        
        skipText = (TextView)findViewById(R.id.skipTxt);
        
        // With a From extra, skip only finishes this activity; without it, skip goes through
        // skipToConnect.
        final String from = getIntent().getStringExtra("From");
        
        skipText.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if(from != null)
    				finish();
            	else
            		Guide.skipToConnect(Guide.this);
            }
        });
        topLinLay.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(skipText.getVisibility() == View.VISIBLE)
					skipText.setVisibility(View.INVISIBLE);
				else
					skipText.setVisibility(View.VISIBLE);
			}
		});
        
        
        pager = (ViewPager)findViewById(R.id.container);
        pager.setAdapter(new GuidePagerAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			// 1-based, like the asset names.
			int pageIndex = 0;
			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				pageIndex = position + 1;
				
				// Clearing pending callbacks first stops an earlier hide from firing on the newly
				// selected page.
				handler.removeCallbacksAndMessages(null);
				handler.post(showSkipRunnable);
				// Pages 1 and 3 keep the skip text shown, and page 2 hides it after 2 s. For
				// example, swiping to page 2 schedules a hide, and swiping on to page 3 within 2 s
				// removes it.
				if(pageIndex == 1 || pageIndex == 3)
				{//第1页和第3页不自动隐藏
				}
				else
				{//2秒后自动隐藏
					handler.postDelayed(hideSkipRunnable, 2000L);
				}
			}});
        
        selectedIndex = 0;
        try {
            // newInstance needs an accessible no-arg constructor; any failure becomes a
            // RuntimeException that aborts the launch.
            final PageTransformer transformer = TRANSFORMERS.get(selectedIndex).transformerClass.newInstance();
            pager.setPageTransformer(true, transformer);
        }
        catch (final Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean onNavigationItemSelected(final int position, final long id)
    {
        // Records the choice for onSaveInstanceState, then swaps the transformer the same way as
        // onCreate; a position outside TRANSFORMERS throws.
        selectedIndex = position;
        try {
            final PageTransformer transformer = TRANSFORMERS.get(position).transformerClass.newInstance();
            pager.setPageTransformer(true, transformer);
            return true;
        }
        catch (final Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the transformer index and the current page under these keys.
        outState.putInt("KEY_SELECTED_CLASS", selectedIndex);
        outState.putInt("KEY_SELECTED_PAGE", pager.getCurrentItem());
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacksAndMessages(null);
        // Another Guide may already have replaced the static reference; it is cleared only when it
        // is this activity's view, so the other instance keeps its text.
        if(skipText == findViewById(R.id.skipTxt))
            skipText = null;
        super.onDestroy();
    }


}
