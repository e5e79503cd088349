package pl.com.galmelix.trust;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/*
 * Reading a trusted list is decided by hidden strings (empty in this copy): the address of the
 * list of lists and the element names that XmlBlock and its parts look for. No list is read here;
 * what is asserted is what the manager computes from a service's type and status, and its own
 * answer for a missing country code.
 */
class TrustListManagerTest {

	/**
	 * A service with only a state set: the type is its primary value and the status its secondary.
	 */
	private static Context service(String type, String status) {
		ContextState state = new ContextState();
		state.setPrimary(type);
		state.setSecondary(status);
		Context context = new Context();
		context.setState(state);
		return context;
	}

	@Test
	void qualifiedServiceByTypeAndStatus() {
		TrustListManager manager = new TrustListManager();

		assertTrue(manager.isQualifiedService(service(ServiceType.SvcTypeCAQC.getUri(), ServiceStatus.Granted.getUri())));
		assertTrue(manager.isQualifiedService(service(ServiceType.SvcTypeTSAQTST.getUri(), ServiceStatus.Granted.getUri())));
		// A national root for QC counts only with the recognised-at-national-level status; granted
		// is not enough for it.
		assertTrue(manager.isQualifiedService(service(ServiceType.SvcTypeNationalRootQC.getUri(),
				"http://uri.etsi.org/TrstSvc/Svcstatus/recognisedatnationallevel")));

		// A qualified CA type with the withdrawn status is not qualified.
		assertFalse(manager.isQualifiedService(service(ServiceType.SvcTypeCAQC.getUri(),
				"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/withdrawn")));
		assertFalse(manager.isQualifiedService(service(ServiceType.SvcTypeNationalRootQC.getUri(), ServiceStatus.Granted.getUri())));
		// A CA/PKC type is not qualified, whatever the status.
		assertFalse(manager.isQualifiedService(service("http://uri.etsi.org/TrstSvc/Svctype/CA/PKC", ServiceStatus.Granted.getUri())));

		// A null country code gives null, not an exception.
		assertNull(manager.getTrustListByCountry(null));
	}
}
