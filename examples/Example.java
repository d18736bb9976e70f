/*
 * A point-of-sale's use of the library, against the URL it is given:
 * java -cp target/classes examples/Example.java http://localhost:8080/
 */

import com.bravenix.smash.ARSBAPI.LogController;
import com.bravenix.smash.ARSBAPI.PrepayXLController;
import com.bravenix.smash.ARSBAPI.SmashController;

public class Example {

	public static void main(String[] args) {
		String url = args[0];
		SmashController smash = new SmashController(url, null, "STORE1", "secret");
		PrepayXLController prepay = new PrepayXLController(url, null, "STORE1", "secret");
		LogController log = new LogController(url, null, "STORE1", "secret");
		smash.setCashierID("POS1", "CASHIER7");
		prepay.setCashierID("POS1", "CASHIER7");
		log.setCashierID("POS1", "CASHIER7");

		System.out.println(smash.validate("GIFT", "6001234567"));
		System.out.println(prepay.getCompanies());
		System.out.println(log.logSTORE("TXN42", "sale of 1 voucher"));
	}
}
