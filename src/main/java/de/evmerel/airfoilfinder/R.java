package de.evmerel.airfoilfinder;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	public static final class attr {
	}
	public static final class drawable {
		public static final int howto=0x7f020000;
		public static final int ic_app_icon=0x7f020001;
		public static final int ic_border_bottom_white_48dp=0x7f020002;
		public static final int ic_border_left_white_48dp=0x7f020003;
		public static final int ic_border_right_white_48dp=0x7f020004;
		public static final int ic_border_top_white_48dp=0x7f020005;
		public static final int ic_directions_run_white_48dp=0x7f020006;
		public static final int ic_iso_white_48dp=0x7f020007;
	}
	public static final class id {
		public static final int button_run=0x7f07001e;
		public static final int image_contrast=0x7f07001c;
		public static final int image_preview=0x7f070000;
		public static final int menu_about=0x7f070021;
		public static final int menu_howto=0x7f070020;
		public static final int menu_load_new_image=0x7f07001f;
		public static final int mod_border_bottom=0x7f070019;
		public static final int mod_border_left=0x7f07001a;
		public static final int mod_border_right=0x7f07001b;
		public static final int mod_border_top=0x7f070018;
		public static final int mod_contrast=0x7f07001d;
		public static final int progress=0x7f070001;
		public static final int result_image0=0x7f070004;
		public static final int result_image1=0x7f070006;
		public static final int result_image2=0x7f070008;
		public static final int result_image3=0x7f07000a;
		public static final int result_image4=0x7f07000c;
		public static final int result_image5=0x7f07000e;
		public static final int result_image6=0x7f070010;
		public static final int result_image7=0x7f070012;
		public static final int result_image8=0x7f070014;
		public static final int result_image9=0x7f070016;
		public static final int result_list=0x7f070002;
		public static final int result_name0=0x7f070003;
		public static final int result_name1=0x7f070005;
		public static final int result_name2=0x7f070007;
		public static final int result_name3=0x7f070009;
		public static final int result_name4=0x7f07000b;
		public static final int result_name5=0x7f07000d;
		public static final int result_name6=0x7f07000f;
		public static final int result_name7=0x7f070011;
		public static final int result_name8=0x7f070013;
		public static final int result_name9=0x7f070015;
		public static final int sliders_and_button=0x7f070017;
	}
	public static final class layout {
		public static final int main=0x7f030000;
	}
	public static final class menu {
		public static final int menu=0x7f060000;
	}
	public static final class raw {
		public static final int profiles=0x7f040000;
	}
	public static final class string {
		public static final int alt_boundaries_left=0x7f050000;
		public static final int alt_boundaries_lower=0x7f050001;
		public static final int alt_boundaries_right=0x7f050002;
		public static final int alt_boundaries_upper=0x7f050003;
		public static final int alt_do_run=0x7f050004;
		public static final int alt_image_original=0x7f050005;
		public static final int alt_image_preview=0x7f050006;
		public static final int app_name=0x7f050007;
		public static final int menu_about=0x7f050008;
		public static final int menu_howto=0x7f050009;
		public static final int menu_load_new_image=0x7f05000a;
		public static final int popup_text_about=0x7f05000b;
		public static final int popup_text_howto=0x7f05000c;
		public static final int toast_choose_profile_image=0x7f05000d;
		public static final int toast_no_camera_found=0x7f05000e;
		public static final int toast_process_done=0x7f05000f;
	}
}
