package com.calvovel.im.common.draw;

import com.calvovel.im.common.draw.exception.ShapeCreateException;

/**
 * Makes an empty shape for a command's objectType, ready for fromJSON. Type 0 (the background)
 * is handled by the caller.
 */
public class ShapeFactory {

	public static Shape shapeFactory(int objectType) {
		switch (objectType) {
			case 1: return new Line();
			case 2: return new Rectangle();
			case 3: return new Triangle();
			case 4: return new Circle();
			case 5: return new Coordinate();
			case 6: return new Scrawl();
			case 11: return new Parallelogram();
			case 12: return new Ladder();
			default:
				throw new ShapeCreateException("unknown shape type " + objectType);
		}
	}
}
