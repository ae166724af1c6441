/*
 * Lets the user pick a province, city and district on three linked wheels and saves the choice.
 * Every region list comes from the static regionsByParent map, keyed by parent id with 0 for the
 * top level; if the top level is absent, the automatic option is the only province. initViews puts
 * the automatic option at the head of the provinces, looks up the saved region's indexes, and
 * fills the wheels top-down: setupProvinceWheel calls updateCityWheel, which calls
 * updateDistrictWheel, each reading the wheel above and refilling the one below. A wheel change
 * reruns that chain from the changed level with the first item selected, and the finish button
 * saves the three selected regions.
 */
package com.zalveno.qdguanghan.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.ui.kankan.wheel.widget.OnWheelChangedListener;
import com.zalveno.qdguanghan.ui.kankan.wheel.widget.WheelView;
import com.zalveno.qdguanghan.ui.kankan.wheel.widget.adapters.ArrayWheelAdapter;

import app.core.framework.request.api.data.AreasModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationActivity extends BaseActivity implements OnWheelChangedListener {
	/**
	 * Shared by all instances: lists of child regions keyed by parent id, with the top level under
	 * 0.
	 */
	public static Map<Integer, List<AreasModel>> regionsByParent = new HashMap<Integer, List<AreasModel>>();
	
    private WheelView provinceWheel;
    private WheelView cityWheel;
    private WheelView districtWheel;
    
	/**
	 * Lists shown on each wheel; cities and districts are replaced whenever the wheel above them
	 * changes.
	 */
	List<AreasModel> provinces;
	List<AreasModel> cities;
	List<AreasModel> districts;
	
	private AreasModel selectedProvince;
	private AreasModel selectedCity;
	private AreasModel selectedDistrict;
	
	/**
	 * Saved-selection indexes set by restoreSelection and used only on the first fill (isInit); a
	 * saved id that is not found gives -1.
	 */
	private int provinceIndex=0;
	private int cityIndex=0;
	private int districtIndex = 0;
	
	private void initViews() {
		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Colour 0 makes the window background fully transparent.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		this.setContentView(R.layout.activity_location);
		
		provinceWheel = (WheelView) this.findViewById(R.id.wheel_province);
        cityWheel = (WheelView)this.findViewById(R.id.wheel_city);
        districtWheel = (WheelView)this.findViewById(R.id.wheel_district);
		
        provinceWheel.addChangingListener(this);
        cityWheel.addChangingListener(this);
        districtWheel.addChangingListener(this);
        

        provinceWheel.setVisibleItems(3);
        cityWheel.setVisibleItems(3);
        districtWheel.setVisibleItems(3);
        
		
		provinces = regionsByParent.get(0);
		if (provinces==null){
			provinces=new ArrayList<AreasModel>();
		}
		// The automatic option shifts every province down by one, so it is added before
		// restoreSelection looks up indexes in the same list.
		addAutoOption();
		restoreSelection();
		setupProvinceWheel();
		
		finishButton = (Button)this
				.findViewById(R.id.location_finish);
		finishButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Any of the three may be null when its list was empty.
				Wellenia.getInstance().saveRegion(selectedProvince, selectedCity, selectedDistrict);
				
				// The result intent carries no extras; the caller receives only RESULT_OK.
				Intent intent = new Intent(LocationActivity.this, MainActivity.class);
				LocationActivity.this.setResult(RESULT_OK, intent);
				LocationActivity.this.finish();
			}
			
		});
		
		cancelButton = (Button)this
				.findViewById(R.id.location_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					LocationActivity.this.finish();
				}
			});
		
	}
	
	private Button finishButton;
	private Button cancelButton;
	
	private void setupProvinceWheel() {
        provinceWheel.setViewAdapter(new ArrayWheelAdapter<AreasModel>(
        		getBaseContext(), 
        		provinces.toArray(new AreasModel[provinces.size()])));
        // Uses the restored index when the list is larger than it, otherwise 0.
        provinceWheel.setCurrentItem(provinces.size()>0 && provinces.size()>provinceIndex?provinceIndex:0);
        updateCityWheel(true);
	}
    
	private void restoreSelection(){
		int parentId = Wellenia.getInstance().getParentId();
		String cityName = Wellenia.getInstance().getCityName();
		int cityId = Wellenia.getInstance().getCityId();
		int districtId = Wellenia.getInstance().getDistrictId();
		// Restores only when a parent id, a city id and a non-empty city name are saved; otherwise
		// the indexes stay 0.
		if (parentId>0 && cityId>0
				&& cityName!=null && !"".equals(cityName)){
			List<AreasModel> cities=null;
			if (provinces!=null){
				provinceIndex = indexOfId(parentId, provinces);
				if (provinceIndex>=0){
					cities = regionsByParent.get(provinces.get(provinceIndex).getId());
				}
				// indexOfId returns -1 for a null list, so a province that is not found leads to a
				// cityIndex of -1.
				cityIndex = indexOfId(cityId, cities);
				districtIndex=-1;
				if (cityIndex >= 0 && cities!=null && cities.size()>0){
					districtIndex = indexOfId(districtId, regionsByParent.get(cities.get(cityIndex).getId()));

				}
				// Only the field is cleared; the local list of the same name served just for the
				// lookup.
				this.cities=null;
			}
		}
	}
	
    private void updateCityWheel(boolean isInit) {
    	int province = provinceWheel.getCurrentItem();
    	// When no province is selected, cities is not reloaded.
    	selectedProvince = provinces.size()>0 && provinces.size()>province
    			?provinces.get(province):null; 
        
        if (selectedProvince!=null)
        	cities = regionsByParent.get(selectedProvince.getId());
        // A province with no entry in the map gets an empty, unfocusable city wheel.
        if (cities==null){
        	cities = new ArrayList<AreasModel>();
        	cityWheel.setFocusable(false);
        } else {
        	cityWheel.setFocusable(true);
        }
        cityWheel.setViewAdapter(new ArrayWheelAdapter<AreasModel>(
        		getBaseContext(), 
        		cities.toArray(new AreasModel[cities.size()])));
        // Only the first fill uses the restored index; user changes reset the wheel to the top
        // item.
        cityWheel.setCurrentItem(isInit?cityIndex:0);
        
        updateDistrictWheel(isInit);
    }
    
    private void updateDistrictWheel(boolean isInit) {
    	int city = cityWheel.getCurrentItem();
        selectedCity = cities.size()>0 && cities.size()>city
        		?cities.get(city):null;

        if (selectedCity!=null)
        	districts = regionsByParent.get(selectedCity.getId());
        // With no city, or a city without children, the district wheel is emptied and made
        // unfocusable.
        if (districts==null || selectedCity==null)
        	districts = new ArrayList<AreasModel>();
        if (districts.size()<=0) {
        	districtWheel.setFocusable(false);
        } else {
        	districtWheel.setFocusable(true);
        }
        districtWheel.setViewAdapter(new ArrayWheelAdapter<AreasModel>(
        		getBaseContext(), 
        		districts.toArray(new AreasModel[districts.size()])));
        
        if (districts.size()>0){
    		districtWheel.setCurrentItem(isInit?districtIndex:0);
    		// On the first fill a restored index of -1 selects district 0, and any other restored
    		// index is used as it is; after a user change it is always district 0.
    		selectedDistrict = isInit && districtIndex >= 0 ? districts.get(districtIndex) : districts.get(0);
    	} else {
    		districtWheel.setCurrentItem(0);
    		selectedDistrict = null;
    	}
    }
    
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Each level refreshes only the levels below it.
        if (wheel == provinceWheel) {
            updateCityWheel(false);
        } else if (wheel == cityWheel) {
            updateDistrictWheel(false);
        } else if (wheel == districtWheel) {
            // Ignores a position beyond the current district list.
            if (districts.size()>newValue)
            	selectedDistrict = districts.get(newValue);
        }
    }
    
	@Override
	protected String getPageName() {
		return "LocationActivity";
	}

	/**
	 * Puts a region with AreasModel.getAutoId() at index 0 unless the list already has one, which is
	 * left where it is.
	 */
	public void addAutoOption(){
		boolean includeAuto = false;
		for (AreasModel region:provinces){
			if (region.getId() == AreasModel.getAutoId()){
				includeAuto = true;
				
			}
		}
		if (!includeAuto){
			// Building a new list leaves the list stored in regionsByParent unchanged.
			List<AreasModel> provinces1 = new ArrayList<AreasModel>();
			AreasModel region = new AreasModel();
			region.setId(AreasModel.getAutoId());
			region.setName("自动");
			provinces1.add(region);
			
			provinces1.addAll(this.provinces);
			
			provinces = provinces1;
		}
    }
	
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		initViews();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		return super.onKeyDown(keyCode, e);
	}

	/**
	 * Linear scan returning the first position with the id, or -1 for a null, empty or
	 * non-matching list; null entries are skipped.
	 */
	public int indexOfId(int id, List<AreasModel> list){
		int index = -1; 
		if (list!=null && list.size()>0){
			AreasModel region;
			for (int i=0;i<list.size();i++){
				region = list.get(i);
				if (region!=null && region.getId()==id){
					index = i;
					break;
				}
			}					
		}
		return index;
	}
}
