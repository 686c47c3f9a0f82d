/*
 * Feeds an ExpandableListView in which each group is a Business and its children are that
 * business's queues. Group rows show the name, the address and the distance from the user's
 * position. Tapping a group opens it, closes the others and centres the GoogleMap on that
 * business. Each child is a button that takes a turn in its queue: it is refused when
 * SingletonArray already holds the queue or is full, and otherwise it sends an analytics event and
 * posts the order through _Asynctasks. The Filter swaps the groups list for a prefix-matched
 * subset of a snapshot taken on the first search.
 */
package com.garsano.themagicturnfree.adapter;

import android.content.Context;
import android.location.Location;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.garsano.themagicturnfree.MainActivity;
import com.garsano.themagicturnfree.R;
import com.garsano.themagicturnfree._Asynctasks;
import com.garsano.themagicturnfree._Global;
import com.garsano.themagicturnfree._Logs;
import com.garsano.themagicturnfree._Utility;
import com.garsano.themagicturnfree.data.Business;
import com.garsano.themagicturnfree.data.Queue;
import com.garsano.themagicturnfree.data.SingletonArray;

import java.util.ArrayList;

public class BusinessExpandableAdapter extends BaseExpandableListAdapter implements Filterable {

	/** Variables **/
	private Context context;
	/**
	 * A single field reassigned on every bind, so it refers to the row bound last. setCustomFonts
	 * reads it and must run after the group views are looked up.
	 */
	private BusinessHolder holder;
	/**
	 * groups is what the list shows. displayedValues keeps the whole list, taken by the first
	 * filter pass, so that every search starts from it.
	 */
	private ArrayList<Business> groups;
	private ArrayList<Business> displayedValues;
	private ExpandableListView expLV;
	private GoogleMap map;
	private CustomFilter mFilter;
	private EasyTracker easyTracker;
	private _Asynctasks aTasks;
	/**
	 * Zero means no known user location. calculateDistance returns an empty string unless both
	 * coordinates are non-zero.
	 */
	private double userLatitude				= 0;
	private double userLongitude				= 0;

	private LayoutInflater inflate			= null;

	public class BusinessHolder
	{
		 public TextView businessName;
		 public TextView businessAddress;
		 public TextView businessDistance;
		 public Button queueName;
		 public LinearLayout layoutInfo;
	}

	public BusinessExpandableAdapter(Context ctx, ExpandableListView expList,ArrayList<Business> groups,GoogleMap map, double lat, double lon, _Asynctasks aTask, EasyTracker tracker)
	{
		super();
		
		this.context			= ctx;
		this.expLV				= expList;
		this.groups				= groups;
		this.map 				= map;
		this.userLatitude		= lat;
		this.userLongitude		= lon;
		this.aTasks				= aTask;
		this.easyTracker 		= tracker;
		this.inflate 			= LayoutInflater.from(ctx);
	}

	@Override
	public int getGroupCount()
	{
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// The number of children is the number of queues of that business.
		return groups.get(groupPosition).getQueues().size();
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return groups.get(groupPosition).getQueues().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent)
	{
		// Business coordinates are stored as strings. A non-numeric value makes Double.parseDouble
		// throw while the row is being bound.
		double bLatitude	 = Double.parseDouble(groups.get(groupPosition).getBusinessLatitude());
		double bLongitude 	 = Double.parseDouble(groups.get(groupPosition).getBusinessLongitude());
		final LatLng latLon	 = new LatLng(bLatitude, bLongitude);

		if(convertView == null)
		{
			convertView 					= inflate.inflate(R.layout.business_info_parent, parent,false);
			holder 							= new BusinessHolder();
			holder.layoutInfo 				= (LinearLayout)convertView.findViewById(R.id.Layout_InfoBusinessMarker);
			holder.businessName 			= (TextView)convertView.findViewById(R.id.tv_BusinessName);
			holder.businessAddress 			= (TextView)convertView.findViewById(R.id.tv_BusinessAddress);
			holder.businessDistance 		= (TextView)convertView.findViewById(R.id.tv_BusinessDistance);
			holder.layoutInfo.setTag(groups.get(groupPosition));
			setCustomFonts();
			convertView.setTag(holder);
		}else
		{	holder = (BusinessHolder)convertView.getTag();}

		// When the list holds exactly one business, it is expanded automatically so its queues
		// show without a tap.
		if(groups.size() == 1)
		{	((ExpandableListView) parent).expandGroup(groupPosition, true);}

		//Business info
		holder.businessName.setText(Html.fromHtml("<b><u>" + groups.get(groupPosition).getBusinessName() + "</u></b>"));

		holder.businessAddress.setText(groups.get(groupPosition).getBusinessAddress());

		String distance = calculateDistance(userLatitude, userLongitude, bLatitude, bLongitude);
		// With no distance, the row shows a single space instead of a km value.
		if(distance.equals(""))
		{	holder.businessDistance.setText(" ");}
		else
		{holder.businessDistance.setText(Html.fromHtml("<b>" + distance + "</b> km"));}

		holder.layoutInfo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// isExpanded is the state at bind time. Tapping a collapsed group closes every
				// group through expLV and then expands this one, so at most one stays open;
				// tapping an open group closes it.
				if(!isExpanded)
				{
					for(int i = 0; i < getGroupCount(); i++)
					{	expLV.collapseGroup(i);}

					((ExpandableListView) parent).expandGroup(groupPosition, true);
				}
				else
				{	((ExpandableListView) parent).collapseGroup(groupPosition);}
				
				// The global flag is set before moveCamera, which recentres the map at once
				// without animation.
				_Global.FLAG_BUSINESS_INFO_CLICK = true;
				CameraUpdate camUpdate = CameraUpdateFactory.newLatLng(latLon);
				map.moveCamera(camUpdate);
			}
		});

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		if(convertView == null)
		{
			convertView 					= inflate.inflate(R.layout.business_info_children, parent,false);
			holder 							= new BusinessHolder();
			holder.queueName 				= (Button)convertView.findViewById(R.id.btn_QueueName);
			convertView.setTag(holder);
		}else
		{	holder = (BusinessHolder)convertView.getTag();}

		// The button's id carries the child position and its tag carries the business, so the
		// listener reads both from the clicked view. For example, the third queue gets id 2 and
		// resolves to b.getQueues().get(2).
		holder.queueName.setId(childPosition);
		holder.queueName.setText(groups.get(groupPosition).getQueues().get(childPosition).getQueueName());
		holder.queueName.setTag(groups.get(groupPosition));

		holder.queueName.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Business b			= (Business) v.getTag();
				int posInQueue  	= v.getId();
				// The chosen queue id is stored globally before takeTurn uses it.
				_Global.QUEUE_ID	= b.getQueues().get(posInQueue).getId();

				takeTurn(v, b, _Global.QUEUE_ID);
			}
		});

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	@Override
	public Filter getFilter()
	{
		// The filter is created lazily and reused, so every search shares the same displayedValues
		// snapshot.
		if(mFilter == null)
		{	mFilter = new CustomFilter();}

		return mFilter;
	}

	@Override
	public void notifyDataSetChanged()
	{
		super .notifyDataSetChanged();
	}

	/** Method to analytics event**/
	private void analyticsEvent(String category, String action, String label, Long value)
	{
		easyTracker.send(MapBuilder.createEvent(category, action, label, value).build());
	}

	/** Method to calculate distance between two points**/
	private String calculateDistance(double userLat, double userLon, double businessLat, double businessLon)
	{
		// distanceBetween puts the distance in metres into slot 0. The second slot receives the
		// initial bearing, which is not used here.
		float newDistanceResult[] 	= new float[2];
		String distance		= "";

		if(userLat != 0 && userLon != 0) //if exist user location
		{
			Location.distanceBetween(userLat, userLon, businessLat, businessLon, newDistanceResult);
			// A distance of 2345 m becomes 2.345 km, which roundToOneDecimal turns into "2.3".
			float metersToKm 	= (float) (newDistanceResult[0] * .001);
			distance = _Utility.roundToOneDecimal(Float.toString(metersToKm));
			_Logs.SystemLog("newDistanceResult[0]:" + newDistanceResult[0] + " /metersToKm: " + metersToKm + " /distance: " + distance, _Global.LOG_STATE);
		}

		return distance;
	}

	/** Method to set custom fonts in the business info views**/
	private void setCustomFonts()
	{
		_Utility.setFont(context, holder.businessName, _Global.FONT_BRANDON_MEDIUM);
		_Utility.setFont(context, holder.businessAddress, _Global.FONT_BRANDON_MEDIUM);
		_Utility.setFont(context, holder.businessDistance, _Global.FONT_BRANDON_MEDIUM);
	}

	private void takeTurn(View view, Business business, String queueId)
	{
		// Checks run in order: a queue already in SingletonArray is refused first, then a full
		// array, and only after that is the turn posted.
		if(SingletonArray.ExistIdInArray(queueId))
		{
			_Utility.showSingleAlert((MainActivity)context, context.getString(R.string.warning),  context.getString(R.string.message_exist_turn_in_array));
		}else if(SingletonArray.NumberOfTurns() == SingletonArray.NUM_MAX_ITEMS)
		{
			_Utility.showSingleAlert((MainActivity)context, context.getString(R.string.warning),  context.getString(R.string.message_array_full));
		}else
		{	
			String businessName 	= business.getBusinessName();
			// view.getId() is the child position set in getChildView, so it picks the queue whose
			// button was tapped.
			String queueName		= business.getQueues().get(view.getId()).getQueueName();
			analyticsEvent("Map","Take Turn", businessName +" : [" + queueName + "]", null);

			_Logs.SystemLog("QRCode in queue: " + queueId, _Global.LOG_STATE);													//take turn
			// The request uses the global device id, push token and language along with the queue
			// id.
			aTasks.PostOrderNumber((MainActivity)context, _Global.IMEI_DEVICE, queueId, _Global.TOKEN_PUSH, _Global.LANGUAGE);
		}
	}

	@SuppressWarnings("unchecked")
	private class CustomFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			FilterResults results = new FilterResults();
			// The snapshot is copied from groups on the first pass only and is never refreshed, so
			// later changes to groups do not reach later searches.
			if (displayedValues == null)
			{   displayedValues = new ArrayList<Business>(groups);}

			if (constraint == null || constraint.length() == 0)
			{
				// An empty or null query restores a copy of the whole snapshot.
				ArrayList<Business> list 	= new ArrayList<Business>(displayedValues);
				results.values 				= list;
				results.count 				= list.size();
			}else
			{
				// Matching is case-insensitive on Business.toString(). A whole-string prefix or a
				// prefix of any space-separated word matches, so for the text "central bank" the
				// query "ba" matches through "bank" but "an" does not.
				String prefixString = constraint.toString().toLowerCase();
				ArrayList<Business> values = new ArrayList<Business>(displayedValues);
				int count = values.size();
				ArrayList<Business> newValues = new ArrayList<Business>();

				for (int i = 0; i < count; i++)
				{
					Business value = values.get(i);
					String valueText = value.toString().toLowerCase();
					if (!valueText.startsWith(prefixString))
					{
						String[] words = valueText.split(" ");
						int wordCount = words.length;

						for (int k = 0; k < wordCount; k++)
						{
							if (words[k].startsWith(prefixString))
							{
								newValues.add(value);
								break;
							}
						}
					}else
					{  newValues.add(value);}
				}

				results.values = newValues;
				results.count = newValues.size();
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			// groups is replaced by the filtered list. An empty result invalidates the list
			// instead of just refreshing it.
			groups = (ArrayList<Business>) results.values;
			if (results.count > 0)
			{	notifyDataSetChanged();}
			else
			{	notifyDataSetInvalidated();}
		}
	}
}
