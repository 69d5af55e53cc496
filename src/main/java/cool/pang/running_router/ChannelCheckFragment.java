/*
 * Shows the connected network's SSID, link speed and channel in a list header, then fills a list
 * with one row per channel from the analyzer's score map. onCreateView collects the rows into
 * channelData and keeps the lowest score as the best channel. The inner adapter reads channelData,
 * bestChannel and currentChannel to draw each row. Lower scores rank better: a bar's progress is
 * (500 - score) / 5, with a floor of 10, and the best channel always shows as full.
 */
package cool.pang.running_router;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cool.dong.router.R;
import cool.pang.running_router.channel.WifiChannelAnalyzer;
import cool.pang.running_router.channel.wifi.WifiInfoCollector;
import cool.pang.running_router.widget.ChannelCheckBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChannelCheckFragment extends Fragment {

	private Context context;
	private View contentView;
	private ListView listView;
	
	private WifiInfoCollector networkInfo;
	private BaseAdapter adapter;
	private List<ContentValues> channelData;

	private View headerView;

	private TextView bestChannelLabel;

	private TextView currentChannelLabel;

	private TextView currentNetworkLabel;

	private TextView networkSpeedLabel;

	/**
	 * Channel of the current connection, read once when the view is built; 0 until then.
	 */
	private int currentChannel = 0;

	private int bestChannel = 0;

	/**
	 * Running minimum used to pick the best channel: any score below 100000 replaces it.
	 */
	private Double bestScore = 100000d;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		channelData = new ArrayList<ContentValues>();
		networkInfo = new WifiInfoCollector(context);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built only once and reused when the fragment's view is recreated, so channel
		// data is collected only on the first call.
		if(contentView==null) {
			channelData.clear();
			contentView = LayoutInflater.from(context).inflate(R.layout.channel_check_fragment, null);
			headerView = LayoutInflater.from(context).inflate(R.layout.channel_check_fragment_part, null);
			currentNetworkLabel = headerView.findViewById(R.id.current_network_check);
			networkSpeedLabel = headerView.findViewById(R.id.network_speed_check);
			currentNetworkLabel.setText(networkInfo.getSsid());
			SpannableString spannableString = new SpannableString("网速："+networkInfo.getLinkSpeed()+"Mbps");
			RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.5f);
			spannableString.setSpan(sizeSpan, 3, spannableString.length()-4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			networkSpeedLabel.setText("网速："+networkInfo.getLinkSpeed()+"Mbps");
			listView = contentView.findViewById(R.id.channel_listview);
			listView.addHeaderView(headerView);
			bestChannelLabel = headerView.findViewById(R.id.TextView03);
			currentChannelLabel = headerView.findViewById(R.id.TextView02);
			WifiInfoCollector network = new WifiInfoCollector(context);
			
			currentChannelLabel.setText(formatChannel(network.getChannel()));
			currentChannel = network.getChannel();
			
			WifiChannelAnalyzer channelAnalyzer = new WifiChannelAnalyzer(context);
			
	        Map<Integer, Double> scores = channelAnalyzer.getChannelScores();
	        
	        int index = 0;
			
			for (Integer channel : scores.keySet()) {
				ContentValues contentValues = new ContentValues();
				contentValues.put("channel", channel);
				contentValues.put("channel_score", scores.get(channel));
				contentValues.put("channel_order", index);
				channelData.add(contentValues);
				// The comparison is strict, so for equal scores the channel met first in the map's
				// iteration stays best.
				if (scores.get(channel) < bestScore) {
					bestScore = scores.get(channel);
					bestChannelLabel.setText(formatChannel(channel));
					bestChannel = channel;
				}
				index++;
			}
			adapter = new ChannelListAdapter();
			listView.setAdapter(adapter);
		}
		// A reused view may still be attached to its old container, and Android refuses to add a
		// view that already has a parent, so it is detached first.
		ViewGroup parent = (ViewGroup) contentView.getParent();
        if(parent!=null){
            parent.removeView(contentView);
        }
		return contentView;
	}
	
	/**
	 * Pads channels below 10 with a leading zero, so 6 becomes "06" while 11 stays "11".
	 */
	private String formatChannel(int channel) {
		String channelFormat;
		if (channel < 10) {
			channelFormat = "0" + channel;
		} else {
			channelFormat = "" + channel;
		}
		return channelFormat;
	}

	class ChannelListAdapter extends BaseAdapter {
		@Override
		public Object getItem(int position) {
			return getChannelValues(position);
		}
	
		@Override
		public int getCount() {
			return channelData.size();
		}
		
		public ContentValues getChannelValues(int position) {
			return channelData.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			// The row id is the hash code of the row's ContentValues, so it follows the row's
			// contents rather than its position.
			return channelData.get(position).hashCode();
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(null == convertView){
				convertView = LayoutInflater.from(context).inflate(R.layout.channel_item, null);
			}
			TextView channelText = convertView.findViewById(R.id.TextView01);
			TextView bestLabel = convertView.findViewById(R.id.textView1);
	 	    ContentValues values = channelData.get(position);
			
	 	    TextView currentLabel = convertView.findViewById(R.id.textView2);
	 	    ChannelCheckBar bar = convertView.findViewById(R.id.channelCheckBar);
	 	    // Bar settings are applied again on every call because rows are recycled through
	 	    // convertView and may keep the previous row's resource and progress.
	 	    bar.setItemSize(6, 15);
	 	    bar.setPicNum(36);
	 	    bar.setResource(R.drawable.channel_default);
	 	    
	 	    channelText.setText("信道" + formatChannel(values.getAsInteger("channel")));
	 	   // Both labels are reset before the checks below, since a recycled row may still show
	 	   // them from another channel.
	 	   currentLabel.setVisibility(View.INVISIBLE);
	 	  bestLabel.setVisibility(View.GONE);
	 	    if (values != null) {
				if (values.containsKey("channel") && values.getAsInteger("channel") == bestChannel) {
					bar.setResource(R.drawable.channel_best);
					bestLabel.setVisibility(View.VISIBLE);
				} else if (values.containsKey("channel_score") && (int) (500 - values.getAsDouble("channel_score"))/5 >= 40) {
					bar.setResource(R.drawable.channel_good);
				} else {
					bar.setResource(R.drawable.channel_weak);
				}
				// The current marker goes on the row whose position plus one equals the current
				// channel number.
				if (currentChannel == position + 1) {
					currentLabel.setVisibility(View.VISIBLE);
				}
				// When the current channel is also the best one, only the best label is shown.
				if (currentChannel == bestChannel) {
					currentLabel.setVisibility(View.INVISIBLE);
				}
				if (values.containsKey("channel_score")) {
					int score = (int) (500 - values.getAsDouble("channel_score"))/5;
					// Keeps at least a stub visible: a score of 480 gives 4, which is drawn as 10.
					if (score < 10) {
						bar.setProgress(10);
					} else {
						bar.setProgress(score);
					}
					if (values.containsKey("channel") && values.getAsInteger("channel") == bestChannel) {
						bar.setProgress(100);
					}
				}
			}
			
			
			return convertView;
		}
	}

}
