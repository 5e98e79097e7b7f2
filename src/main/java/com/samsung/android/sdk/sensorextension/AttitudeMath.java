/*
 * Converts between Euler angles in degrees, rotation quaternions and 3x3 rotation matrices, and
 * measures the angle between two quaternions. The methods keep no state: each one writes into
 * caller-supplied arrays or returns a value. Quaternions are laid out as [x, y, z, w], with the
 * scalar at index 3.
 */
package com.samsung.android.sdk.sensorextension;

class AttitudeMath {
	static final String TAG = "UvSLocation";
	/**
	 * Takes ee in degrees, with index 0 about x and index 2 about z, and fills eq; for example ee
	 * = {0, 0, 90} gives half-angle 45, so eq = {0, 0, 0.7071, 0.7071}.
	 */
	public void eulerToQuaternion( float[] eq, float[] ee )
	{
	 	double c1 = Math.cos(Math.toRadians(ee[2]) / 2);
	 	double s1 = Math.sin(Math.toRadians(ee[2]) / 2);
	 	double c2 = Math.cos(Math.toRadians(ee[1]) / 2);
	 	double s2 = Math.sin(Math.toRadians(ee[1]) / 2);
	 	double c3 = Math.cos(Math.toRadians(ee[0]) / 2);
	 	double s3 = Math.sin(Math.toRadians(ee[0]) / 2);

	 	eq[3] = (float) (c3*c2*c1 + s3*s2*s1);
	 	eq[0] = (float) (s3*c2*c1 - c3*s2*s1);
	 	eq[1] = (float) (c3*s2*c1 + s3*c2*s1);
	 	eq[2] = (float) (c3*c2*s1 - s3*s2*c1);    
	}
	/**
	 * Reads the angles from rotation matrix entries and converts them to degrees; m[2][0] must lie
	 * in [-1, 1], or Math.asin yields NaN.
	 */
	public void matrixToEuler( float[] e, float[][] m )
	{
		e[0] = (float) Math.atan2( m[2][1], m[2][2] );
		e[1] = (float) Math.asin( -m[2][0] );
		e[2] = (float) Math.atan2( m[1][0], m[0][0] );
		
		for ( int i = 0; i < e.length; i++ ) 
			e[i] = (float) Math.toDegrees(e[i]);
	}
	public void quaternionToMatrix( float[][] m, float[] q )
	{
		double w = q[3];
		double x = q[0];
		double y = q[1];
		double z = q[2];
	 	m[0][0] = (float) ( w*w + x*x - y*y - z*z );
	 	m[0][1] = (float) ( 2 * ( x*y - w*z ) );
	 	m[0][2] = (float) ( 2 * ( x*z + w*y ) );
	 	m[1][0] = (float) ( 2 * ( x*y + w*z ) );
	 	m[1][1] = (float) ( w*w - x*x + y*y - z*z );
		m[1][2] = (float) ( 2 * ( y*z - w*x ) );
	 	m[2][0] = (float) ( 2 * ( x*z - w*y ) );
	 	m[2][1] = (float) ( 2 * ( y*z + w*x ) );
	 	m[2][2] = (float) ( w*w - x*x - y*y + z*z );
	}
	/**
	 * Angle in degrees between the two quaternions treated as 4D vectors, each normalised by its
	 * length; the clamp stops rounding from pushing acos past 1, so identical inputs give 0.
	 */
	public float quaternionAngle( float[] q1, float[] q2 )
	{
		float dot;
		double m1, m2;
		dot = q1[0] * q2[0] + q1[1] * q2[1] + q1[2] * q2[2] + q1[3] * q2[3];
		m1 = Math.sqrt( q1[0] * q1[0] + q1[1] * q1[1] + q1[2] * q1[2] + q1[3] * q1[3] );
		m2 = Math.sqrt( q2[0] * q2[0] + q2[1] * q2[1] + q2[2] * q2[2] + q2[3] * q2[3] );
		dot /= m1;
		dot /= m2;
		return (float) Math.toDegrees( Math.acos( Math.max( -1, Math.min( 1, dot ) ) ) );
	}
    public void quaternionToEuler( float[] e, float[] q ) 
    {
    	double m[] = new double[9];
        float roll;
        float pitch;
        float yaw;
        double temp1;
        double temp3;
        double temp4;
        double temp5;
        double x = q[0];
        double y = q[1];
        double z = q[2];
        double w = q[3];
        
        // The diagonal terms use 2x²+2w²-1, which matches the rotation matrix only for a unit
        // quaternion.
        m[0] = x * x * 2 + w * w * 2 - 1;
        m[1] = x * y * 2 - z * w * 2;
        m[2] = x * z * 2 + y * w * 2;
        m[3] = x * y * 2 + z * w * 2;
        m[4] = y * y * 2 + w * w * 2 - 1;
        m[5] = y * z * 2 - x * w * 2;
        m[6] = x * z * 2 - y * w * 2;
        m[7] = x * w * 2 + y * z * 2;
        m[8] = z * z * 2 + w * w * 2 - 1;

        temp3 = -m[2];
        temp4 = -m[5];
        temp5 = -m[8];
        temp1 = Math.sqrt(temp3 * temp3 + temp4 * temp4);

		// The pitch magnitude comes from acos of temp1 and its sign from temp5; the identity {0,
		// 0, 0, 1} gives m[8] = 1 and temp1 = 0, hence pitch -90, roll 0 and yaw 0.
		if(temp5 > 0) pitch = (float)(Math.acos(temp1) * (180/Math.PI));
		else pitch = -(float)(Math.acos(temp1) * (180/Math.PI));

        yaw = (float)(Math.atan2(-m[3],m[0]) * (180/Math.PI));
        roll = (float) (Math.asin(m[6]) * (180/Math.PI));

        e[2] = yaw;
        e[1] = pitch;
        e[0] = roll;
    }
}
