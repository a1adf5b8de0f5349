package com.pelvilio.drm.launcher;

public enum Environment {
	
	pro,	// Logica de produccion
	pre,	// Logica de preproduccion
	dev,	// Logica de desarrollo
	formacion,	// Logica de formacion
	test,	// Logica de test
	uat	// Logica de uat
	
}
