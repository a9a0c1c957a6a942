package com.evdelix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Port mapping where no gateway answers (inside the test network namespace). */
public class UpnpWithoutGatewayTest {

	@Test
	public void answersMinusOneWithoutAGateway() {
		assertEquals(-1, UpnpPortMapper.getInstance().mapPort());
	}
}
