/*
 * Lets the user pick a product from Main.mSKUs in a spinner, shows its description and price, and
 * returns the chosen product id to the caller. SKU2Array builds the spinner titles in the same
 * order as Main.mSKUs, so a spinner position indexes that list directly. The listener keeps selSKU
 * in step with the selection, and buyClick ends the activity with RESULT_OK and an "sku" extra.
 */
package net.cyvotix.networkhostmonitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class DonateActivity extends Activity{
Spinner spnSKUs;
TextView tvDescr, tvPrice;
/**
 * Null until the first selection callback, and "" after onNothingSelected.
 */
String selSKU;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donate);
    
        spnSKUs = (Spinner) findViewById(R.id.spnSKUs);
        String SKUTitles[] = SKU2Array();  
        
        tvDescr = (TextView) findViewById(R.id.tvDescr);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, SKUTitles);
        
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSKUs.setAdapter(adapter);
        
        spnSKUs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	  // position is used straight as an index into Main.mSKUs, so the list must not change
        	  // after the adapter is built.
        	  @Override
        	  public void onItemSelected(AdapterView<?> parent, View view,
        	      int position, long id) {
        	    // получаем выбранный объект     	
        	    tvDescr.setText(Main.mSKUs.get(position).getDescription());
        	    tvPrice.setText(Main.mSKUs.get(position).getPrice());
        	    selSKU = Main.mSKUs.get(position).getSku();
        	  }
        	  @Override
        	  public void onNothingSelected(AdapterView<?> parent) {
        	    tvDescr.setText("Please select");
        	    tvPrice.setText("-");
        	    selSKU = "";
        	  }
        	});
    }
    
    String[] SKU2Array() {
    	// An empty Main.mSKUs gives an empty spinner.
    	int arrLen = Main.mSKUs.size();    	
    	String retArr[] = new String[arrLen];
    	for (int i = 0; i < arrLen; i++) {
    		retArr[i] = Main.mSKUs.get(i).getTitle();
		}
    	
    	return retArr;
    }
    	
    // возвращаем Activity.RESULT_OK, указав в параметре id товара
    public void buyClick(View view) {
      // selSKU is sent as is: null if no selection callback has run yet, "" after
      // onNothingSelected.
      Intent data = new Intent();
      data.putExtra("sku", selSKU);
      setResult(Activity.RESULT_OK, data);
      finish();
    }
}
