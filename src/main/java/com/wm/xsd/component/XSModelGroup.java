/*
 * Keeps the particles of a group in the order they were added. edges() returns them in that order,
 * so the coder visits a group's particles in insertion order, and getParticles returns a fresh
 * array on every call.
 */
package com.wm.xsd.component;

import com.wm.xsd.graph.XSNode;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>XSModelGroup</code> represents a model group definition.
 */

public abstract class XSModelGroup extends XSParticle {

	private List _particles = new ArrayList();

	XSModelGroup() {
	}

	public void addParticle(XSParticle particle) {
		_particles.add(particle);
	}

	public XSParticle[] getParticles() {
		XSParticle[] particles = new XSParticle[_particles.size()];
		_particles.toArray(particles);
		return particles;
	}

	public XSNode[] edges() {
		XSNode[] edges = new XSNode[_particles.size()];	
		_particles.toArray(edges);
		return edges;
	}

}
