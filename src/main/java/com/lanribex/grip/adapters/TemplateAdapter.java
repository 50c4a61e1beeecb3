package com.lanribex.grip.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import com.lanribex.grip.R;
import com.lanribex.grip.domain.ListTemplate;
import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.widget.BoldTextView;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.library.TBLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps two references: templates is the full source list and filteredTemplates is what the list
 * shows. getCount, getItem and getView read only filteredTemplates.
 */
public class TemplateAdapter extends ArrayAdapter<ListTemplate> implements Filterable
{
    // Variables
    private Context context;
    private LayoutInflater vi;
    private ArrayList<ListTemplate> templates;
    private ArrayList<ListTemplate> filteredTemplates;
    private Filter filter;

    /**
     * Constructor of the adapter
     * @param context type Context: the current state of the application
     * @param textViewResourceId type int: The resource ID for a layout file containing a TextView to use when instantiation views
     * @param templates type ArrayList<ListTemplate>: The objects to represent in the ListView
     */
    public TemplateAdapter(Context context, int textViewResourceId, ArrayList<ListTemplate> templates)
    {
        super(context, textViewResourceId, templates);

        this.context = context;
        this.templates = templates;
        // Both fields point to the same list object as the one given to the superclass, not to
        // copies, until a filter publishes its results.
        this.filteredTemplates = templates;

        vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }    

    /**
     * Get a View that displays the data at the specified position in the data set. You can either create
     * a View manually or inflate it from an XML layout file. When the View is inflated, the parent View
     * (GridView, ListView...) will apply layout parameters using getLayoutParams(). You can also clone a
     * convert view (ie. previously returned by getView(int,View,ViewGroup)) and customize it. 
     * 
     * @param position the position of the item within the adapter's data set 
     * @param convertView (Optional) the old view to reuse, if possible 
     * @param parent (Optional) the parent that this view will eventually be attached to
     * 
     * @return View: the View corresponding to the data at the specified position. 
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        
        if (rowView == null)
        {
            rowView = vi.inflate(R.layout.row_template, null);
        }

        // Get the rowlayout
        LinearLayout rowLayout = (LinearLayout)rowView.findViewById(R.id.templaterow_rowlayout);

        // Set the rowlayout appearance properties
        if (rowLayout != null)
        {
            // The background is rebuilt on every call because a recycled row may come from a
            // position of the other parity. Position 0 gets style 1 and position 1 gets style 2.
            if (position % 2 == 0)
            {
                setBackgroundColor(rowLayout, 1);
            }
            else
            {
                setBackgroundColor(rowLayout, 2);
            }

            // Set the MinimumHeight, depending on the current devcie density
            rowLayout.setMinimumHeight(LayoutUtils.getRowHeight(context));
        }

        // Get the template from the filtered list (through position)
        if (position < filteredTemplates.size())
        {
            ListTemplate template = filteredTemplates.get(position);

            if (template != null)
            {
                // Get the rowlayout's TextView elements
                BoldTextView lblReference = (BoldTextView)rowView.findViewById(R.id.templaterow_tvreference);
                RegularTextView lblWasteCode = (RegularTextView)rowView.findViewById(R.id.templaterow_tvwastecode);
                RegularTextView lblProductValue = (RegularTextView)rowView.findViewById(R.id.templaterow_tvproductvalue);
                RegularTextView lblOriginValue = (RegularTextView)rowView.findViewById(R.id.templaterow_tvoriginvalue);
                RegularTextView lblOriginDestinationValue = (RegularTextView)rowView.findViewById(R.id.templaterow_tvdestinationvalue);

                // Apply the template details to the rowlayout
                if (lblReference != null) { lblReference.setText(template.getReference()); }
                if (lblWasteCode != null) { lblWasteCode.setText((template.getAsn())); }
                if (lblProductValue != null) { lblProductValue.setText(template.getProduct()); }

                // Check if the Origin is known
                if (lblOriginValue != null)
                {
                    if (template.getOrigin() != null)
                    {
                        lblOriginValue.setText(template.getOrigin().getName());
                    }
                    else
                    {
                        lblOriginValue.setText(context.getResources().getString(R.string.location_not_known_label));
                    }
                }

                // Check if the Destination is known
                if (lblOriginDestinationValue != null)
                {
                    if (template.getDestination() != null)
                    {
                        lblOriginDestinationValue.setText(template.getDestination().getName());
                    }
                    else
                    {
                        lblOriginDestinationValue.setText(context.getResources().getString(R.string.location_not_known_label));
                    }
                }
            }
        }

        return rowView;
    }
    
     /**
      * Get the number of elements in the list
      * 
      * @return int: The number of template elements in the filtered list 
      */
    @Override
    public int getCount()
    {
        return this.filteredTemplates.size();
    }
    
     /**
     * Get the template element at the provided index
     * @param position type int: the index of the template in the filtered collection
      * 
      * @return ListTemplate: the template at the specified index 
      */
    @Override
    public ListTemplate getItem(int position)
    {
        // ArrayList.get throws for any position outside the filtered list.
        return filteredTemplates.get(position);
    }

    /**
     * Get the filter for the ListView
     *
     * @return Filter: Filter object for this ListAdapter 
     */
    @Override
    public Filter getFilter()
    {
        if (filter == null) filter = new Filter()
        {
            /**
             * Run on a background thread to filter the results
             * 
             * @param constraint - type CharSequence: the text input for the filter
             * 
             * @return FilterResults: the result of the filter 
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults results = new FilterResults();
                
                // Check if there is a filter string
                if (constraint == null || constraint.length() == 0)
                {
                    results.values = templates;
                    results.count = templates.size();
                }                
                else
                {
                    ArrayList<ListTemplate> filteredList = new ArrayList<ListTemplate>();
                    // Dashes are stripped only for the serial comparison, so a typed "ab-12"
                    // matches a serial containing "AB12".
                    String constraintLicense = constraint.toString().replace("-", "");
                    String constraintReference = constraint.toString().replace(".", "");
                    
                    for (ListTemplate template : templates)
                    {
                        // Matching is a case-insensitive substring test with the default locale on
                        // both sides. Serial, reference, asn and product must be non-null here.
                        // Origin and destination are null-checked before their names are read.
                        if (template.getSerial().toLowerCase(Locale.getDefault()).contains(constraintLicense.toLowerCase(Locale.getDefault())) 
                                || template.getReference().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault())) 
                                || template.getAsn().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))
                                || template.getProduct().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))
                                || (template.getOrigin() != null && template.getOrigin().getName().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault())))
                                || (template.getDestination() != null && template.getDestination().getName().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))))
                        {
                            filteredList.add(template);
                        }
                    }

                    results.values = filteredList;
                    results.count = filteredList.size();
                }
                
                return results;
            }
        
            /**
             * Run on the UI thread after performFiltering() to display the results
             * 
             * @param constraint type CharSequence: Content of the filter text
             * @param resultType type FilterResults: the result of performFiltering() 
             */
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults resultType)
            {
                // A count of zero swaps in a fresh empty list instead of resultType.values. With
                // an empty source and no constraint, filteredTemplates then stops being the same
                // object as templates.
                if (resultType.count == 0)
                {
                    filteredTemplates = new ArrayList<ListTemplate>();                 
                    notifyDataSetChanged();
                }
                else
                {
                    // This unchecked cast holds because performFiltering only ever stores an
                    // ArrayList<ListTemplate> in values.
                    filteredTemplates = (ArrayList<ListTemplate>)resultType.values;
                    notifyDataSetChanged();
                }
            }
        };
       
        return filter;
    }
    
    /**
     * Refresh the list with new data
     * 
     * @param dataList type ArrayList<ListTemplate>: the templates to display 
     */
    public void replaceData(ArrayList<ListTemplate> dataList) 
    {
        // The list handed to the superclass constructor is not replaced; only this class's own
        // fields change.
        this.templates = dataList;
        this.filteredTemplates = dataList;
        this.notifyDataSetChanged();
    }
    
    /**
     * Refresh the list with new data and apply the given filter
     * 
     * @param dataList type ArrayList<ListTemplate>: the templates to display 
     * @param filter type CharSequence: the text based filter
     */
    public void replaceDataAndFilter(ArrayList<ListTemplate> dataList, CharSequence filter) 
    {
        this.templates = dataList;
        this.filteredTemplates = dataList;
        // This shows the full unfiltered dataList first. Filter.filter runs asynchronously, so the
        // filtered rows appear only once publishResults runs.
        this.notifyDataSetChanged();
        getFilter().filter(filter);
    }
    
    /**
     * Set the background color for the Row
     * 
     * @param rowLayout type LinearLayout: the layout container for a row
     * @param rowStyle type int: 1 for the first alternating row color, otherwise the second
     */
    public void setBackgroundColor(LinearLayout rowLayout, int rowStyle)
    {
        StateListDrawable drawables = new StateListDrawable();
        
        // Eight zero radii (x and y for each of the four corners) give square corners.
        float[] outerR = new float[] {0, 0, 0, 0, 0, 0, 0, 0};
        RoundRectShape roundRectShape = new RoundRectShape(outerR, null, null);
        
        ShapeDrawable shape = new ShapeDrawable(roundRectShape);
        shape.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        shape.getPaint().setColor(context.getResources().getColor(R.color.pressedcolor));

        ShapeDrawable shape2 = new ShapeDrawable(roundRectShape);
        shape2.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);

        if (rowStyle == 1)
        {
            shape2.getPaint().setColor(context.getResources().getColor(R.color.listviewrow1background));
        }
        else
        {
            shape2.getPaint().setColor(context.getResources().getColor(R.color.listviewrow2background));      
        }

        // StateListDrawable uses the first state that matches. Pressed must come before enabled,
        // otherwise a pressed, enabled row would never show the pressed color.
        drawables.addState(new int[] { android.R.attr.state_pressed}, shape);
        drawables.addState(new int[] { android.R.attr.state_enabled}, shape2);
  
        // View.setBackground exists only from API 16, so older levels use setBackgroundDrawable.
        if (TBLibrary.getApiLevel() < 16)
        {
            rowLayout.setBackgroundDrawable(drawables);
        }
        else
        {
            rowLayout.setBackground(drawables);
        }   
    }
}
