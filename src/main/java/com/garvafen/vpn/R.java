package com.garvafen.vpn;

public final class R {

	private R() {
	}

	public static final class drawable {

		private drawable() {
		}

		public static int ic_globe = 2130968583;
		public static int ic_launcher_background = 2130968584;
		public static int ic_launcher_foreground = 2130968585;
		public static int ic_stat_vpn = 2130968586;
		public static int ic_tab_home = 2130968587;
		public static int ic_tab_member = 2130968588;
		public static int ic_tab_profile = 2130968589;
	}

	public static final class mipmap {

		private mipmap() {
		}

		public static int ic_launcher = 2131230722;
		public static int ic_launcher_round = 2131230723;
	}

	public static final class string {

		private string() {
		}

		public static int app_name = 2131296259;
	}

	public static final class style {

		private style() {
		}

		public static int Theme_Vpn = 2131361801;
	}

	public static final class xml {

		private xml() {
		}

		public static int backup_rules = 2131492864;
		public static int data_extraction_rules = 2131492865;
	}
}
